/*
 * Shows fuel or charging stations near the vehicle in a pull-to-refresh list, and opens a map
 * dialog with coloured price pins when a row is tapped. Results come either from the local
 * database through SqlImpianti.prendiVicini or from one of four HTTP services. The choice depends
 * on the "pref_nation_prices" preference and on the fuel code, where 6 means electric. Two saved
 * settings slots are parsed from one comma-joined string per vehicle, and the active slot is
 * copied into the pref* fields that every query reads. Network and database results land in
 * copia1, with copiaGlob holding the last full download; the main-thread handler then copies them
 * into copia, the list the adapter renders. Call order matters: onAttach or onActivityCreated must
 * set mainActivity, setListener must create mHandler before any request posts to it, and
 * caricaBottoni must parse the slots before seguiImpostazioni applies one.
 */
package com.dorvano.myfuellog2.rifornimenti;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dorvano.myfuellog2.MainActivity;
import com.dorvano.myfuellog2.MyApplication;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.googleservices.FetchAddressIntentService;
import com.dorvano.myfuellog2.oggetti.ImpiantoEPrezzi;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.dorvano.myfuellog2.tabdb.DbPrezzo;
import com.dorvano.myfuellog2.tabdb.SqlImpianti;
import com.dorvano.myfuellog2.tooltip.OnDismissListener;
import com.dorvano.myfuellog2.tooltip.Tooltip;
import com.dorvano.myfuellog2.util.MyArrayAdapter;
import com.dorvano.myfuellog2.util.RecyclerItemClickImageListener;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.view.IconicsImageView;
import com.mikepenz.iconics.view.IconicsTextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListaHomePrezziFragment extends Fragment implements OnMapReadyCallback {

    private ProgressBar progress;
    private TextView nessunDistributore;
    /**
     * Time in milliseconds when settingsRequest last started a location lookup. A second call
     * within 1000 ms of it only stops the refresh spinner.
     */
    private long settato = 0;
    /**
     * True while a charge-point HTTP call is in flight. doGetRequestElettrico returns at once
     * while it is set, and both OkHttp callbacks of each provider clear it again.
     */
    private boolean inRicerca = false;
    /**
     * Working result list. It is filled by the database query or by a network callback, copied
     * into copia on the main thread, and read by the info window to list prices of Austrian and
     * German stations.
     */
    private ArrayList<ImpiantoEPrezzi> copia1 = new ArrayList<>();
    /**
     * Every entry of the last German or charge-point download, of every fuel kind. During the
     * 10-second throttle window, copia1 is rebuilt from it without a new request. It is written
     * from the OkHttp callback thread and iterated on the main thread.
     */
    private CopyOnWriteArrayList<ImpiantoEPrezzi> copiaGlob = new CopyOnWriteArrayList<>();
    /**
     * Time of the last local-database query. settingsRequest skips a new query when less than 2000
     * ms have passed, but still posts the update message.
     */
    private long quandoFatto = 0;
    /**
     * Per-source throttle stamps: Austria keeps one per fuel code (super and diesel), Germany one,
     * and each charge-point provider one. A request for the same source within 10000 ms of its
     * stamp is answered from cache or skipped. seguiImpostazioni resets the stamps to 0 to force a
     * fresh call.
     */
    private long quandoFattoAt1 = 0;
    private long quandoFattoAt2 = 0;
    private long quandoFattoDe = 0;
    private long quandoFattoEle1 = 0;
    private long quandoFattoEle2 = 0;
    /**
     * Fuel code that the queries use. The dialog produces 1, 2, 4, 5, 6 or 0. Code 6 sends every
     * query to the charge-point services, and 0 falls back to the vehicle's first fuel wherever an
     * effective code is computed.
     */
    private int prefTipoCarburante = 0;
    /**
     * Search radius in metres. The network requests divide it by 1000 and round it to whole
     * kilometres.
     */
    private int prefDistanzaMassima = 100000;
    /**
     * Sort choice from 1 to 3, stored as the sort spinner position plus one.
     */
    private int prefOrdinamento =1;
    /**
     * Maximum number of results, passed to prendiVicini and sent as maxresults to the first
     * charge-point provider.
     */
    private int prefQuanti =50;
    /**
     * Maximum price age in days. The database cutoff is today minus this many days.
     */
    private int prefGiorni = 10;
    /**
     * Charge-point provider index. 0 selects doGetRequestElettricoUno, and any other value selects
     * doGetRequestElettricoDue.
     */
    private int prefProvider = 0;
    private DbMezzo dbMezzo;
    /**
     * The list the adapter holds. It is created once in onViewCreated and afterwards only cleared
     * and refilled in place, so notifyDataSetChanged sees the new content.
     */
    private ArrayList<ImpiantoEPrezzi> copia;
    private SwipeRefreshLayout swipeContainer;
    private ListaHomePrezziRecyclerViewAdapter mAdapter;
    private RecyclerView mRecyclerView;
    /**
     * Mirrors the pager visibility hint. It gates the location and query start in
     * onActivityCreated and onResume, and the slot application in onViewCreated.
     */
    private boolean visibile;
    /**
     * These spinners are looked up afresh each time mettiImpostazioni builds its dialog. The
     * dialog's OK callback reads them.
     */
    private Spinner tipoCarb;
    private Spinner provider;
    private Spinner distanzaMassima;
    private Spinner numeroMassimi;
    private Spinner ordinamento;
    private Spinner aggiornamento;
    /**
     * Context for dialogs, intents and permission checks. onAttach sets it the first time, and
     * onActivityCreated overwrites it with getActivity().
     */
    private Activity mainActivity;
    /**
     * Main-thread handler created by setListener. It receives UPDATE_LATLNG messages, and the
     * network callbacks post their UI updates to it, so it must exist before any request is
     * issued.
     */
    private Handler mHandler;

    private SharedPreferences variePreferenze;
    /**
     * Last position obtained in settingsRequest. A value of exactly (0, 0) counts as no fix, and
     * seguiImpostazioni then skips its reload.
     */
    private double miaLatitudine;
    private double miaLongitudine;
    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * Request code passed to startResolutionForResult when location settings need user action. The
     * result is delivered to the activity that started the resolution, and this fragment's
     * onActivityResult only logs.
     */
    public final static int REQUEST_CHECK_SETTINGS = 7554;
    private SupportMapFragment mapFragment;
    /**
     * Marker of the tapped station. mettiIBenzinai recolours it by price band or charge-point type
     * after the surrounding pins are measured.
     */
    private Marker originalMarker;
    /**
     * Map centre for the station dialog. editMappa takes the station's coordinates, and falls back
     * to the last used position stored in preferences when both are 0.
     */
    private double newLatitudine;
    private double newLongitudine;
    private static final int UPDATE_ADDRESS = 1;
    /**
     * Message code that mHandler reacts to. All others are ignored.
     */
    private static final int UPDATE_LATLNG = 2;
    /**
     * Station of the last tapped row. editMappa, onMapReady and mettiIBenzinai all read it, so it
     * must be set before editMappa is called.
     */
    private ImpiantoEPrezzi impiantoEPrezzi;
    /**
     * Pins for the surrounding stations. They are removed before every redraw so markers from
     * earlier queries do not pile up.
     */
    private ArrayList<Marker> iMarker;
    private Tooltip tooltipEdit;

    /**
     * Slot state: 0 means off, 1 means configured but inactive, and 2 means active. Applying or
     * saving a slot writes 2 for that slot. The other slot is written as 1 if it was above 0, and
     * as 0 otherwise.
     */
    private int pref1BottoneAttivo;
    private int pref1TipoCarburante;
    private int pref1Distanza;
    private int pref1Quanti;
    private int pref1Ordinamento;
    private int pref1Giorni;
    private int pref1Provider;
    private int pref2BottoneAttivo;
    private int pref2TipoCarburante;
    private int pref2Distanza;
    private int pref2Quanti;
    private int pref2Ordinamento;
    private int pref2Giorni;
    private int pref2Provider;

    /**
     * Stores the vehicle as the serializable "dbMezzo" argument. onViewCreated reads it back, and
     * its tab id keys the saved slot string.
     */
    public static ListaHomePrezziFragment newInstance(DbMezzo dbMezzo1) {
        ListaHomePrezziFragment fragment = new ListaHomePrezziFragment();
        Bundle args = new Bundle();
        args.putSerializable("dbMezzo", dbMezzo1);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Makes slot quale the active one. It copies that slot into the pref* fields, saves the
     * string, updates both slot states, reloads stations if a position is known, and broadcasts
     * that the button is on.
     */
    public void seguiImpostazioni(int quale){
        // Previous fuel code and provider, kept so the cache reset below can detect a switch into
        // or out of electric (code 6) or to the other provider.
        int prefTipoCarburantePre = prefTipoCarburante;
        int prefProviderPre = prefProvider;
        if(quale==1){
            prefTipoCarburante = pref1TipoCarburante;
            prefDistanzaMassima = pref1Distanza;
            prefOrdinamento = pref1Ordinamento;
            prefQuanti = pref1Quanti;
            prefGiorni = pref1Giorni;
            prefProvider = pref1Provider;
        }else{
            prefTipoCarburante = pref2TipoCarburante;
            prefDistanzaMassima = pref2Distanza;
            prefOrdinamento = pref2Ordinamento;
            prefQuanti = pref2Quanti;
            prefGiorni = pref2Giorni;
            prefProvider = pref2Provider;
        }

        String preferenze = "";
        if(quale==1){
            int attivo2=0;
            if(pref2BottoneAttivo>0){
                attivo2=1;
            }
            // Saved layout, split on commas: index 0 is the slot-1 state, 1 to 6 are its fuel,
            // distance, count, sort, days and provider, and 7 to 9 stay empty. Index 10 to 16 hold
            // slot 2 the same way, and 17 to 20 are empty. With slot 2 set up, picking slot 1
            // yields for example "2,1,5000,20,1,10,0,,,,1,2,10000,40,2,5,1,,,,". The 21 fields
            // satisfy the check in caricaBottoni.
            preferenze = "2"+","+prefTipoCarburante+","+prefDistanzaMassima+","+prefQuanti+","+prefOrdinamento+","+prefGiorni+","+pref1Provider+",,,,"+attivo2+","+pref2TipoCarburante+","+pref2Distanza+","+pref2Quanti+","+pref2Ordinamento+","+pref2Giorni+","+pref2Provider+",,,,";
        }else{
            int attivo1=0;
            if(pref1BottoneAttivo>0){
                attivo1=1;
            }
            preferenze = attivo1+","+pref1TipoCarburante+","+pref1Distanza+","+pref1Quanti+","+pref1Ordinamento+","+pref1Giorni+","+pref1Provider+",,,,2,"+prefTipoCarburante+","+prefDistanzaMassima+","+prefQuanti+","+prefOrdinamento+","+prefGiorni+","+pref2Provider+",,,,";
        }
        // Key is per vehicle tab, so each vehicle keeps its own pair of slots.
        variePreferenze.edit().putString("visual_prezzi_"+dbMezzo.getTabId(), preferenze).apply();
        // In-memory states follow the string just written. For example, choosing slot 1 while slot
        // 2 was 2 leaves slot 1 at 2 and slot 2 at 1, and a slot that was 0 stays 0.
        if(quale==1){
            pref1BottoneAttivo = 2;
            if(pref2BottoneAttivo>0){
                pref2BottoneAttivo = 1;
            }
        }else{
            pref2BottoneAttivo = 2;
            if(pref1BottoneAttivo>0){
                pref1BottoneAttivo = 1;
            }
        }

        // Reloads only when a fix exists. Otherwise the list is left as it is and only the
        // broadcast below goes out.
        if(miaLatitudine!=0 || miaLongitudine!=0) {
            Calendar dataDaVedere = Calendar.getInstance();
            dataDaVedere.add(Calendar.DAY_OF_MONTH, -prefGiorni);
            SqlImpianti sqlImpianti = new SqlImpianti();

            // Write-ahead logging is turned on around the query. Only the local-database branch
            // here turns it off again, once prendiVicini returns.
            DBAdapter.getInstance().setWriteAheadLoggingEnabled(true);
            // Routing rule, repeated in every query method: electric fuel or nation "xx" goes to
            // charge points, "at" to the Austrian service, "de" to the German one, and anything
            // else to the local database.
            if(prefTipoCarburante==6 || variePreferenze.getString("pref_nation_prices", "").equalsIgnoreCase("xx")){
                // Drops the cached download. When the fuel kind crosses the electric boundary or
                // the provider changes, the throttle stamps also go to 0, so the next request
                // reaches the network instead of waiting out the 10-second window.
                copiaGlob.clear();
                if (prefTipoCarburante == 6 && prefTipoCarburantePre!=6 || prefTipoCarburante!=6 && prefTipoCarburantePre == 6 || prefProvider!=prefProviderPre) {
                    copia1 = new ArrayList<>();
                    quandoFattoEle1=0;
                    quandoFattoEle2=0;
                    quandoFattoAt1=0;
                    quandoFattoAt2=0;
                    quandoFattoDe=0;
                }
                System.out.println("axxaz 1");
                doGetRequestElettrico(miaLatitudine, miaLongitudine, null);
            }else if(variePreferenze.getString("pref_nation_prices", "").equalsIgnoreCase("at")){
                // For Austria only an electric or non-electric switch resets the cache. Switching
                // between super and diesel needs no reset, because each has its own stamp.
                if (prefTipoCarburante == 6 && prefTipoCarburantePre!=6 || prefTipoCarburante!=6 && prefTipoCarburantePre == 6) {
                    copia1 = new ArrayList<>();
                    quandoFattoAt1=0;
                    quandoFattoAt2=0;
                }
                doGetRequestAustria(miaLatitudine, miaLongitudine, null);
            }else if(variePreferenze.getString("pref_nation_prices", "").equalsIgnoreCase("de")){
                if (prefTipoCarburante == 6 && prefTipoCarburantePre!=6 || prefTipoCarburante!=6 && prefTipoCarburantePre == 6) {
                    copia1 = new ArrayList<>();
                    quandoFattoDe=0;
                }
                doGetRequestGermania(miaLatitudine, miaLongitudine, null);
            }else {

                // Local query around the stored position. The cutoff is now minus prefGiorni days;
                // with prefGiorni 10, prices older than ten days before now are excluded.
                copia1 = sqlImpianti.prendiVicini(prefQuanti, prefTipoCarburante, miaLatitudine, miaLongitudine, prefDistanzaMassima, dataDaVedere.getTimeInMillis(),prefOrdinamento, true);
                quandoFatto = System.currentTimeMillis();
                DBAdapter.getInstance().setWriteAheadLoggingEnabled(false);

                // Copied into the adapter's own list rather than reassigned, because the adapter
                // keeps a reference to copia.
                copia.clear();
                copia.addAll(copia1);
                System.out.println("Elementi in copia = " + copia.size());
                if (swipeContainer != null) {
                    swipeContainer.setRefreshing(false);
                }
                mAdapter.notifyDataSetChanged();
                progress.setVisibility(View.GONE);

                // Shows the "no station" text when nothing came back and hides it otherwise.
                if (copia.size() < 1) {
                    nessunDistributore.setVisibility(View.VISIBLE);
                } else {
                    nessunDistributore.setVisibility(View.GONE);
                }
            }
        }

        // Local broadcast inside the app, carrying type ACCENDI_BOTTONE, the slot number in
        // "bottone" and "acceso" set to true.
        Intent intent = new Intent();
        intent.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
        intent.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "ACCENDI_BOTTONE");
        intent.putExtra("bottone", quale);
        intent.putExtra("acceso", true);
        LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).sendBroadcast(intent);
    }

    /**
     * Opens the settings dialog for slot quale. The spinners are prefilled from that slot. On OK,
     * the spinner positions are mapped back to codes, saved into the slot and the string, stations
     * are reloaded and UPDATE_LATLNG is posted.
     */
    public void mettiImpostazioni(int quale){
        // The slot's values are loaded into the active pref* fields before the dialog is built, so
        // the preselection below reflects them. Cancelling leaves them loaded.
        if(quale==1){
            prefTipoCarburante = pref1TipoCarburante;
            prefDistanzaMassima = pref1Distanza;
            prefOrdinamento = pref1Ordinamento;
            prefQuanti = pref1Quanti;
            prefGiorni = pref1Giorni;
            prefProvider = pref1Provider;
        }else{
            prefTipoCarburante = pref2TipoCarburante;
            prefDistanzaMassima = pref2Distanza;
            prefOrdinamento = pref2Ordinamento;
            prefQuanti = pref2Quanti;
            prefGiorni = pref2Giorni;
            prefProvider = pref2Provider;
        }

        // autoDismiss is off, so each button callback closes the dialog itself. This lets the OK
        // handler finish its work first.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(mainActivity)
                .customView(R.layout.alert_edit_prezzi_lista, true)
                .positiveText(mainActivity.getString(android.R.string.ok))
                .negativeText(mainActivity.getString(android.R.string.cancel))
                .title(String.format(Locale.getDefault(), "%s %d", mainActivity.getString(R.string.settings), quale))
                .autoDismiss(false)
                .cancelable(true)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Position-to-code map for the full six-row list: 0 to 1, 1 to 2, 2 to 4,
                        // 3 to 5, 4 to 6 and 5 to 0. Code 3 is never produced.
                        if(tipoCarb.getSelectedItemPosition()==0){
                            prefTipoCarburante =1;
                        }else if(tipoCarb.getSelectedItemPosition()==1){
                            prefTipoCarburante =2;
                        }else if(tipoCarb.getSelectedItemPosition()==2){
                            prefTipoCarburante =4;
                        }else if(tipoCarb.getSelectedItemPosition()==3){
                            prefTipoCarburante =5;
                        }else if(tipoCarb.getSelectedItemPosition()==4){
                            prefTipoCarburante =6;
                        }else if(tipoCarb.getSelectedItemPosition()==5){
                            prefTipoCarburante =0;
                        }
                        // The Austrian and German list has only three rows, and its third row is
                        // electric. Position 2 there must become 6, not the 4 that the full-list
                        // mapping above gave.
                        if((variePreferenze.getString("pref_nation_prices", "").equalsIgnoreCase("at") || variePreferenze.getString("pref_nation_prices", "").equalsIgnoreCase("de")) && tipoCarb.getSelectedItemPosition()==2){
                            prefTipoCarburante = 6;
                        }

                        // The provider position is stored directly, so 0 and 1 match the order of
                        // the provider names set below.
                        prefProvider = provider.getSelectedItemPosition();

                        // Distance in metres. Position 5 and anything beyond map to 100000. The
                        // Austrian and German list has five rows, so there the largest value
                        // reachable is 50000.
                        if(distanzaMassima.getSelectedItemPosition()==0){
                            prefDistanzaMassima =1000;
                        }else if(distanzaMassima.getSelectedItemPosition() ==1){
                            prefDistanzaMassima =2000;
                        }else if(distanzaMassima.getSelectedItemPosition() ==2){
                            prefDistanzaMassima =5000;
                        }else if(distanzaMassima.getSelectedItemPosition() ==3){
                            prefDistanzaMassima =10000;
                        }else if(distanzaMassima.getSelectedItemPosition() ==4){
                            prefDistanzaMassima =50000;
                        }else{
                            prefDistanzaMassima =100000;
                        }

                        if(numeroMassimi.getSelectedItemPosition()==0){
                            prefQuanti =5;
                        }else if(numeroMassimi.getSelectedItemPosition() ==1){
                            prefQuanti =10;
                        }else if(numeroMassimi.getSelectedItemPosition() ==2){
                            prefQuanti =20;
                        }else if(numeroMassimi.getSelectedItemPosition() ==3){
                            prefQuanti =40;
                        }else if(numeroMassimi.getSelectedItemPosition() ==4){
                            prefQuanti =100;
                        }else{
                            prefQuanti =200;
                        }

                        // The sort code is the spinner position plus one, so position 1 becomes 2.
                        if(ordinamento.getSelectedItemPosition()==0){
                            prefOrdinamento =1;
                        }else if(ordinamento.getSelectedItemPosition() ==1){
                            prefOrdinamento =2;
                        }else{
                            prefOrdinamento =3;
                        }

                        // Age rows are 5, 10 and 40 days, matching the labels built for this
                        // spinner.
                        if(aggiornamento.getSelectedItemPosition()==0){
                            prefGiorni =5;
                        }else if(aggiornamento.getSelectedItemPosition() ==1){
                            prefGiorni =10;
                        }else{
                            prefGiorni =40;
                        }

                        // The slot is saved in the same 21-field layout as in seguiImpostazioni,
                        // with this slot written as state 2. The in-memory slot states change only
                        // when caricaBottoni rereads the string, for example in onResume.
                        String preferenze = "";
                        if(quale==1){
                            pref1TipoCarburante = prefTipoCarburante;
                            pref1Distanza = prefDistanzaMassima;
                            pref1Quanti = prefQuanti;
                            pref1Ordinamento = prefOrdinamento;
                            pref1Giorni = prefGiorni;
                            pref1Provider = prefProvider;
                            int attivo2=0;
                            if(pref2BottoneAttivo>0){
                                attivo2=1;
                            }
                            preferenze = "2"+","+prefTipoCarburante+","+prefDistanzaMassima+","+prefQuanti+","+prefOrdinamento+","+prefGiorni+","+prefProvider+",,,,"+attivo2+","+pref2TipoCarburante+","+pref2Distanza+","+pref2Quanti+","+pref2Ordinamento+","+pref2Giorni+","+pref2Provider+",,,,";
                        }else{
                            pref2TipoCarburante = prefTipoCarburante;
                            pref2Distanza = prefDistanzaMassima;
                            pref2Quanti = prefQuanti;
                            pref2Ordinamento = prefOrdinamento;
                            pref2Giorni = prefGiorni;
                            pref2Provider = prefProvider;
                            int attivo1=0;
                            if(pref1BottoneAttivo>0){
                                attivo1=1;
                            }
                            preferenze = attivo1+","+pref1TipoCarburante+","+pref1Distanza+","+pref1Quanti+","+pref1Ordinamento+","+pref1Giorni+","+pref1Provider+",,,,2,"+prefTipoCarburante+","+prefDistanzaMassima+","+prefQuanti+","+prefOrdinamento+","+prefGiorni+","+pref2Provider+",,,,";
                        }
                        variePreferenze.edit().putString("visual_prezzi_"+dbMezzo.getTabId(), preferenze).apply();

                        // Same reload as in seguiImpostazioni, but it runs even without a fix,
                        // using whatever position is stored, including (0, 0).
                        Calendar dataDaVedere = Calendar.getInstance();
                        dataDaVedere.add(Calendar.DAY_OF_MONTH, -prefGiorni);
                        SqlImpianti sqlImpianti = new SqlImpianti();

                        System.out.println("ele fatto2");
                        DBAdapter.getInstance().setWriteAheadLoggingEnabled(true);
                        // Network branches give copia1 a fresh list before their asynchronous
                        // request. The database branch fills it synchronously, so the message
                        // posted below finds it ready.
                        if(prefTipoCarburante==6 || variePreferenze.getString("pref_nation_prices", "").equalsIgnoreCase("xx")){
                            copia1 = new ArrayList<>();
                            System.out.println("axxaz 2");
                            doGetRequestElettrico(miaLatitudine, miaLongitudine, null);
                        }else if(variePreferenze.getString("pref_nation_prices", "").equalsIgnoreCase("at")){
                            copia1 = new ArrayList<>();
                            doGetRequestAustria(miaLatitudine, miaLongitudine, null);
                        }else if(variePreferenze.getString("pref_nation_prices", "").equalsIgnoreCase("de")){
                            copia1 = new ArrayList<>();
                            doGetRequestGermania(miaLatitudine, miaLongitudine, null);
                        }else{
                            copia1 = sqlImpianti.prendiVicini(prefQuanti, prefTipoCarburante, miaLatitudine, miaLongitudine, prefDistanzaMassima, dataDaVedere.getTimeInMillis(), prefOrdinamento,true);
                            quandoFatto = System.currentTimeMillis();
                        }
                        DBAdapter.getInstance().setWriteAheadLoggingEnabled(false);

                        // Posts the current position as UPDATE_LATLNG. In database mode the
                        // handler copies copia1 into copia. In network modes it starts the address
                        // service, whose result issues the request again, and that call is
                        // absorbed by the 10-second throttle. mHandler must already exist.
                        Location locationNuovo = new Location("");
                        locationNuovo.setLatitude(miaLatitudine);
                        locationNuovo.setLongitude(miaLongitudine);
                        Message.obtain(mHandler, UPDATE_LATLNG, locationNuovo).sendToTarget();

                        Intent intent = new Intent();
                        intent.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
                        intent.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "ACCENDI_BOTTONE");
                        intent.putExtra("bottone", quale);
                        intent.putExtra("acceso", true);
                        LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).sendBroadcast(intent);

                        dialog.dismiss();
                    }
                });

        // The dialog is built before being shown so the custom view's spinners can be found and
        // filled first.
        MaterialDialog dialog = builder.build();
        View view = dialog.getCustomView();
        if (view != null) {
            provider = (Spinner) view.findViewById(R.id.spinner_tipo_provider);
            aggiornamento = (Spinner) view.findViewById(R.id.spinner_data_aggiornamento);
            ordinamento = (Spinner) view.findViewById(R.id.spinner_ordinamento);
            tipoCarb = (Spinner) view.findViewById(R.id.spinner_tipo_carburante);

            // Electric (code 6) is row 4 of the full list, row 2 for Austria and Germany and the
            // only row for "xx". It shows the provider choice and hides sort and age, which the
            // charge-point requests do not read.
            tipoCarb.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    System.out.println("axxaz selected "+i);
                    String nazione = variePreferenze.getString("pref_nation_prices", "");
                    if(i==4 || (i==2 && (nazione.equalsIgnoreCase("at") || nazione.equalsIgnoreCase("de"))) || nazione.equalsIgnoreCase("xx")){
                       provider.setVisibility(View.VISIBLE);
                       aggiornamento.setVisibility(View.GONE);
                       ordinamento.setVisibility(View.GONE);
                    }else{
                        provider.setVisibility(View.GONE);
                        aggiornamento.setVisibility(View.VISIBLE);
                        ordinamento.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            // The Austrian and German list holds fuel_types rows 1, 2 and 6. Codes 1 and 2 select
            // position code minus 1, and code 6 selects position 2. Codes 4, 5 and 0 leave the
            // first row selected.
            if(variePreferenze.getString("pref_nation_prices", "").equalsIgnoreCase("at") || (variePreferenze.getString("pref_nation_prices", "").equalsIgnoreCase("de"))) {
                String[] data_carb = {mainActivity.getResources().getStringArray(R.array.fuel_types)[1], mainActivity.getResources().getStringArray(R.array.fuel_types)[2], mainActivity.getResources().getStringArray(R.array.fuel_types)[6]};
                tipoCarb.setAdapter(new MyArrayAdapter(mainActivity, mainActivity.getString(R.string.Carburante), data_carb, R.layout.custom_spinner));
                if (prefTipoCarburante > 0 && prefTipoCarburante < 3) {
                    tipoCarb.setSelection(prefTipoCarburante - 1);
                }else if(prefTipoCarburante == 6){
                    tipoCarb.setSelection(2);
                }
            }else if(variePreferenze.getString("pref_nation_prices", "").equalsIgnoreCase("xx")) {
                // Nation "xx" offers only the electric row, so no selection is needed.
                String[] data_carb = {mainActivity.getResources().getStringArray(R.array.fuel_types)[6]};
                tipoCarb.setAdapter(new MyArrayAdapter(mainActivity, mainActivity.getString(R.string.Carburante), data_carb, R.layout.custom_spinner));
            }else{
                String[] data_carb = {mainActivity.getResources().getStringArray(R.array.fuel_types)[1], mainActivity.getResources().getStringArray(R.array.fuel_types)[2], mainActivity.getResources().getStringArray(R.array.fuel_types)[4], mainActivity.getResources().getStringArray(R.array.fuel_types)[5], mainActivity.getResources().getStringArray(R.array.fuel_types)[6], mainActivity.getString(R.string.fuel_other)};
                tipoCarb.setAdapter(new MyArrayAdapter(mainActivity, mainActivity.getString(R.string.Carburante), data_carb, R.layout.custom_spinner));

                // Reverse of the full-list mapping. Codes above 2 move down by one because code 3
                // has no row. Code 4 becomes position 2, and code 6 becomes cheGuardare 5, which
                // is position 4. Code 0 keeps the default first row rather than the last "other"
                // row.
                if(prefTipoCarburante>0) {
                    int cheGuardare=prefTipoCarburante;
                    if (cheGuardare > 2) {
                        cheGuardare = cheGuardare - 1;
                    }
                    tipoCarb.setSelection(cheGuardare - 1);
                }
            }

            distanzaMassima = (Spinner) view.findViewById(R.id.spinner_distanza_massima);
            if(variePreferenze.getString("pref_nation_prices", "").equalsIgnoreCase("at") || (variePreferenze.getString("pref_nation_prices", "").equalsIgnoreCase("de"))){
                // The shorter list stops at 50 km, so a stored 100000 matches no row and the first
                // row stays selected.
                String[] data_dist = {"1km", "2km", "5km", "10km", "50km"};
                distanzaMassima.setAdapter(new MyArrayAdapter(mainActivity, mainActivity.getString(R.string.fuel_max_distance), data_dist, R.layout.custom_spinner));
                if(prefDistanzaMassima>0){
                    if (prefDistanzaMassima==1000) {
                        distanzaMassima.setSelection(0);
                    }else  if (prefDistanzaMassima==2000) {
                        distanzaMassima.setSelection(1);
                    }else  if (prefDistanzaMassima==5000) {
                        distanzaMassima.setSelection(2);
                    }else  if (prefDistanzaMassima==10000) {
                        distanzaMassima.setSelection(3);
                    }else  if (prefDistanzaMassima==50000) {
                        distanzaMassima.setSelection(4);
                    }
                }
            }else{
                String[] data_dist = {"1km", "2km", "5km", "10km", "50km", "100km"};
                distanzaMassima.setAdapter(new MyArrayAdapter(mainActivity, mainActivity.getString(R.string.fuel_max_distance), data_dist, R.layout.custom_spinner));
                if(prefDistanzaMassima>0) {

                    if (prefDistanzaMassima==1000) {
                        distanzaMassima.setSelection(0);
                    }else  if (prefDistanzaMassima==2000) {
                        distanzaMassima.setSelection(1);
                    }else  if (prefDistanzaMassima==5000) {
                        distanzaMassima.setSelection(2);
                    }else  if (prefDistanzaMassima==10000) {
                        distanzaMassima.setSelection(3);
                    }else  if (prefDistanzaMassima==50000) {
                        distanzaMassima.setSelection(4);
                    }else  if (prefDistanzaMassima==100000) {
                        distanzaMassima.setSelection(5);
                    }
                }
            }

            numeroMassimi = (Spinner) view.findViewById(R.id.spinner_numero_massimo);
            // Hidden for Austria and Germany because neither of their requests reads prefQuanti.
            // Austria searches a box and Germany a radius.
            if(variePreferenze.getString("pref_nation_prices", "").equalsIgnoreCase("at") || (variePreferenze.getString("pref_nation_prices", "").equalsIgnoreCase("de"))) {
                numeroMassimi.setVisibility(View.GONE);
            }
            String[] data_num = {"5", "10", "20", "40", "100", "200"};
            numeroMassimi.setAdapter(new MyArrayAdapter(mainActivity, mainActivity.getString(R.string.display_how_many), data_num, R.layout.custom_spinner));
            if(prefQuanti>0){
                if(prefQuanti==5){
                    numeroMassimi.setSelection(0);
                }else if(prefQuanti==10){
                    numeroMassimi.setSelection(1);
                }else if(prefQuanti==20){
                    numeroMassimi.setSelection(2);
                }else if(prefQuanti==40){
                    numeroMassimi.setSelection(3);
                }else if(prefQuanti==100){
                    numeroMassimi.setSelection(4);
                }else if(prefQuanti==200){
                    numeroMassimi.setSelection(5);
                }
            }

            // Hidden for Austria and Germany, where results are not ordered by prefOrdinamento.
            // Germany's list is always sorted by price and then distance.
            if(variePreferenze.getString("pref_nation_prices", "").equalsIgnoreCase("at") || (variePreferenze.getString("pref_nation_prices", "").equalsIgnoreCase("de"))) {
                ordinamento.setVisibility(View.GONE);
            }
            String[] data_ord = { String.format(Locale.getDefault(), "%s/%s", mainActivity.getString(R.string.distance), mainActivity.getString(R.string.prezzo)), mainActivity.getString(R.string.prezzo), mainActivity.getString(R.string.distance)};
            ordinamento.setAdapter(new MyArrayAdapter(mainActivity, mainActivity.getString(R.string.sort), data_ord, R.layout.custom_spinner));
            if(prefOrdinamento>0){
                // Sort codes 1 to 3 map straight back to positions 0 to 2.
                ordinamento.setSelection(prefOrdinamento-1);
            }

            // Hidden for Austria and Germany because neither request filters by prefGiorni.
            if(variePreferenze.getString("pref_nation_prices", "").equalsIgnoreCase("at") || (variePreferenze.getString("pref_nation_prices", "").equalsIgnoreCase("de"))) {
                aggiornamento.setVisibility(View.GONE);
            }
            String[] data_aggi = { String.format(Locale.getDefault(), "%d %s", 5, mainActivity.getString(R.string.Days)), String.format(Locale.getDefault(), "%d %s", 10, mainActivity.getString(R.string.Days)), String.format(Locale.getDefault(), "%d %s", 40, mainActivity.getString(R.string.Days))};
            aggiornamento.setAdapter(new MyArrayAdapter(mainActivity, mainActivity.getString(R.string.fuel_last_update), data_aggi, R.layout.custom_spinner));
            if(prefGiorni>0){
                if(prefGiorni==5){
                    aggiornamento.setSelection(0);
                }else if(prefGiorni==10){
                    aggiornamento.setSelection(1);
                }else if(prefGiorni==40){
                    aggiornamento.setSelection(2);
                }
            }

            // Index 0 is the first provider (doGetRequestElettricoUno) and index 1 the second. A
            // stored value of 2 or more leaves the first row selected.
            String[] data_provider = { "Open Charge Map", "GoingElectric"};
            provider.setAdapter(new MyArrayAdapter(mainActivity, DBAdapter.getInstance().getContext().getString( R.string.provider), data_provider, R.layout.custom_spinner));
            if(prefProvider<2){
                provider.setSelection(prefProvider);
            }
        }

        dialog.show();
    }

    public ListaHomePrezziFragment() {
        // Required empty public constructor
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRecyclerView = view.findViewById(R.id.recyclerView);
        // Created here and handed to the adapter below. All later updates clear and refill this
        // same instance.
        copia = new ArrayList<>();
        progress = view.findViewById(R.id.progress);
        nessunDistributore = view.findViewById(R.id.nessun_distributore);

        // Preferences are loaded here so caricaBottoni can read the slot string for this vehicle's
        // tab.
        if(getArguments()!=null) {
            dbMezzo = (DbMezzo)getArguments().getSerializable("dbMezzo");

            if (variePreferenze == null) {
                variePreferenze = PreferenceManager.getDefaultSharedPreferences(getContext());
            }

            caricaBottoni();
        }

        // Lookup the swipe container view
        swipeContainer = view.findViewById(R.id.swipeContainer);
        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                System.out.println("axxaz ele set1");
                // A pull rebuilds the handler and asks for a fresh location. settingsRequest
                // throttles this to one start per second.
                ListaHomePrezziFragment.this.setListener();
                settingsRequest(mainActivity);
            }
        });
        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_orange_dark,
                android.R.color.holo_red_light);

        mRecyclerView.addOnItemTouchListener(new RecyclerItemClickImageListener(mainActivity, mRecyclerView, new RecyclerItemClickImageListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (mainActivity != null) {
                    try {
                        // An out-of-range position throws and is caught below, so a tap during a
                        // reload does nothing.
                        if (copia.get(position)  != null) {
                            System.out.println("azzaz click "+view.getId());
                            // A tap on the link area opens the station's URL. Any other tap opens
                            // the map dialog, but only for rows with a non-empty station id.
                            if (view.getId() == R.id.url_touch) {
                                String web = copia.get(position).getUrl();
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setData(Uri.parse(web));
                                mainActivity.startActivity(i);
                            }else {
                                if(copia.get(position).getIdImpianto()!=null && !copia.get(position).getIdImpianto().equals("")) {
                                    TabAdapter.getInstance().attendi1secondo(view);
                                    // Must be set before editMappa, because onMapReady reads it to
                                    // place the main marker.
                                    impiantoEPrezzi = copia.get(position);
                                    editMappa();
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
                // A long press toggles the favourite flag only for Italy, France and Spain. The
                // new state is written through SqlImpianti and the row is redrawn.
                if(variePreferenze.getString("pref_nation_prices", "").equalsIgnoreCase("it") || variePreferenze.getString("pref_nation_prices", "").equalsIgnoreCase("fr") || variePreferenze.getString("pref_nation_prices", "").equalsIgnoreCase("es")) {
                    if (copia.size() > position) {
                        try {
                            copia.get(position).setPreferito(!copia.get(position).isPreferito());
                            SqlImpianti sqlImpianti = new SqlImpianti();
                            sqlImpianti.modificaPreferito(copia.get(position).getIdImpianto(), copia.get(position).isPreferito());
                            mAdapter.notifyItemChanged(position);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }));

        // use a linear layout manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(mainActivity);
        mRecyclerView.setLayoutManager(layoutManager);

        // specify an adapter
        mRecyclerView.setHasFixedSize(true);
        mAdapter = new ListaHomePrezziRecyclerViewAdapter(copia);
        mRecyclerView.setAdapter(mAdapter);

        // On first creation while visible, the active slot is applied. With no active slot, the
        // app is told that button 1 is off.
        if(getArguments()!=null && visibile) {
            if(pref1BottoneAttivo==2) {
                seguiImpostazioni(1);
            }else if(pref2BottoneAttivo==2) {
                seguiImpostazioni(2);
            }else{
                Intent intent = new Intent();
                intent.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
                intent.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "ACCENDI_BOTTONE");
                intent.putExtra("bottone", 1);
                intent.putExtra("acceso", false);
                LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).sendBroadcast(intent);
            }
        }
    }

    /**
     * Reads the saved slot string for this vehicle. Splitting with limit 30 keeps trailing empty
     * fields, so a string written by this class gives 21 parts. Anything with 20 or fewer parts,
     * including an empty string, leaves every slot field unchanged.
     */
    private void caricaBottoni(){
        if(dbMezzo!=null) {
            String leImpostazioni = variePreferenze.getString("visual_prezzi_"+dbMezzo.getTabId(), "");
            String[] salva = leImpostazioni.split(",", 30);
            System.out.println("ssettorr "+leImpostazioni);
            if (salva.length > 20) {
                // Each field is parsed on its own, so an empty or non-numeric field keeps that
                // member's previous value while the others still load.
                try {
                    pref1BottoneAttivo = Integer.parseInt(salva[0]);
                } catch (NumberFormatException nfe) {
                }
                try {
                    pref1TipoCarburante = Integer.parseInt(salva[1]);
                } catch (NumberFormatException nfe) {
                }
                try {
                    pref1Distanza = Integer.parseInt(salva[2]);
                } catch (NumberFormatException nfe) {
                }
                try {
                    pref1Quanti = Integer.parseInt(salva[3]);
                } catch (NumberFormatException nfe) {
                }
                try {
                    pref1Ordinamento = Integer.parseInt(salva[4]);
                } catch (NumberFormatException nfe) {
                }
                try {
                    pref1Giorni = Integer.parseInt(salva[5]);
                } catch (NumberFormatException nfe) {
                }
                try {
                    pref1Provider = Integer.parseInt(salva[6]);
                } catch (NumberFormatException nfe) {
                }

                // Slot 2 starts at index 10, after slot 1's seven values and three empty fields.
                try {
                    pref2BottoneAttivo = Integer.parseInt(salva[10]);
                } catch (NumberFormatException nfe) {
                }
                try {
                    pref2TipoCarburante = Integer.parseInt(salva[11]);
                } catch (NumberFormatException nfe) {
                }
                try {
                    pref2Distanza = Integer.parseInt(salva[12]);
                } catch (NumberFormatException nfe) {
                }
                try {
                    pref2Quanti = Integer.parseInt(salva[13]);
                } catch (NumberFormatException nfe) {
                }
                try {
                    pref2Ordinamento = Integer.parseInt(salva[14]);
                } catch (NumberFormatException nfe) {
                }
                try {
                    pref2Giorni = Integer.parseInt(salva[15]);
                } catch (NumberFormatException nfe) {
                }
                try {
                    pref2Provider = Integer.parseInt(salva[16]);
                } catch (NumberFormatException nfe) {
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (mainActivity == null) {
            // The first attached context is kept. onActivityCreated later replaces it with
            // getActivity().
            mainActivity = (Activity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        System.out.println("ele on create view "+visibile);
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_lista_home_prezzi, container, false);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        System.out.println("ele user visible "+isVisibleToUser);
        if(isVisibleToUser){
            visibile = true;
            if (getActivity() != null) {
                setListener();
                System.out.println("ele set2");
                settingsRequest(getActivity());
            }
        }else{
            visibile = false;
            TabAdapter.getInstance().stopLocation();
            if(tooltipEdit!=null && tooltipEdit.isShowing()){
                tooltipEdit.dismiss();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Handles the case where the fragment was already marked visible before its activity
        // existed. The location start is repeated here once mainActivity is set.
        super.onActivityCreated(savedInstanceState);
        System.out.println("ele on activity created "+visibile);

        mainActivity = getActivity();

        if(visibile) {
            setListener();
            System.out.println("ele set3");
            settingsRequest(getActivity());
        }
    }

    /**
     * Replaces mHandler with a new one on every call. It is created on the calling thread's
     * looper, and every caller shown runs on the main thread.
     */
    private void setListener(){
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == UPDATE_LATLNG) {
                    // In network modes, a message only starts the address service, whose result
                    // triggers the request, so the list is not touched here. In database mode,
                    // copia1 is published to the list.
                    if(prefTipoCarburante==6 || variePreferenze.getString("pref_nation_prices", "").equalsIgnoreCase("at") || variePreferenze.getString("pref_nation_prices", "").equalsIgnoreCase("de") || variePreferenze.getString("pref_nation_prices", "").equalsIgnoreCase("xx")) {
                        System.out.println("Msg.obj = " + msg.obj);
                        // A null object arrives when no last location was available, and in
                        // network modes it is ignored.
                        if (msg.obj != null) {
                            Location location = (Location) msg.obj;
                            startIntentService(location);

                        }
                    }else{
                        System.out.println("axxaz in updateLat "+prefTipoCarburante);
                        copia.clear();
                        copia.addAll(copia1);
                        System.out.println("Elementi in copia = " + copia.size());
                        if (swipeContainer != null) {
                            swipeContainer.setRefreshing(false);
                        }
                        mAdapter.notifyDataSetChanged();
                        progress.setVisibility(View.GONE);

                        if (copia.size() < 1) {
                            nessunDistributore.setVisibility(View.VISIBLE);
                        } else {
                            nessunDistributore.setVisibility(View.GONE);
                            // The query time is refreshed only when something was found, so an
                            // empty result does not delay the next database query.
                            quandoFatto = System.currentTimeMillis();
                        }
                    }
                }
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        System.out.println("ListaHomePrezziFragment " + requestCode + " res " + resultCode);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        System.out.println("On resume prezzi "+visibile);

        if(visibile) {

            // The tooltip appears until it is dismissed once, which sets the preference flag. It
            // is not offered for Austria or Germany.
            if(!variePreferenze.getBoolean("tooltip_stazioni_preferite", false) && !variePreferenze.getString("pref_nation_prices", "").equalsIgnoreCase("at") && !variePreferenze.getString("pref_nation_prices", "").equalsIgnoreCase("de")) {
                final Handler handler1 = new Handler();
                handler1.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Skipped while the navigation drawer of MainActivity is open, so the
                        // tooltip does not sit over it.
                        if(mainActivity!=null && !((MainActivity)mainActivity).getResult().isDrawerOpen()) {
                            if (visibile && mRecyclerView !=null) {
                                try {
                                    int firstItem = ((LinearLayoutManager) mRecyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                                    int cheGuardare = firstItem;
                                    // When the first fully visible row is the 999 header that
                                    // charge-point loads insert at the top of copia, the tooltip
                                    // anchors to the row after it.
                                    if (copia.size() > (firstItem + 1) && copia.get(firstItem).getTipoCarburante() == 999) {
                                        cheGuardare = firstItem + 1;
                                    }
                                    View view = mRecyclerView.getLayoutManager().findViewByPosition(cheGuardare);

                                    if (view != null) {
                                        tooltipEdit = new Tooltip.Builder(view)
                                                .setText(getContext().getString(R.string.long_press_preferred))
                                                .setBackgroundColor(ContextCompat.getColor(getContext(), R.color.green_500))
                                                .setTextColor(ContextCompat.getColor(getContext(), R.color.white))
                                                .setCornerRadius(6f)
                                                .setCancelable(true)
                                                .setGravity(Gravity.BOTTOM)
                                                .setDismissOnClick(true)
                                                .setOnDismissListener(new OnDismissListener() {
                                                    @Override
                                                    public void onDismiss() {
                                                        variePreferenze.edit().putBoolean("tooltip_stazioni_preferite", true).apply();
                                                    }
                                                })
                                                .show();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }, 2500);
            }
            setListener();
            settingsRequest(mainActivity);
        }

        caricaBottoni();
    }

    /**
     * Opens a dialog with an embedded map centred on the tapped station. The map fragment is
     * fetched from the activity's fragment manager, getMapAsync leads to onMapReady, and
     * dismissing the dialog removes that fragment from the activity.
     */
    public void editMappa() {
        if (variePreferenze == null) {
            variePreferenze = PreferenceManager.getDefaultSharedPreferences(getContext());
        }

        newLatitudine = impiantoEPrezzi.getLatitudine();
        newLongitudine = impiantoEPrezzi.getLongitudine();

        // Stations without coordinates fall back to the last used position stored by TabAdapter,
        // and to (0, 0) if none is stored.
        if (newLatitudine==0.0 && newLongitudine==0.0) {
            newLatitudine = TabAdapter.getDouble(variePreferenze, "pref_ultima_lat_usata", 0.0);
            newLongitudine = TabAdapter.getDouble(variePreferenze, "pref_ultima_lng_usata", 0.0);
        }

        try {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(mainActivity)
                    .customView(R.layout.alert_edit_mappa, false)
                    .positiveText(mainActivity.getString(android.R.string.ok))
                    .autoDismiss(true)
                    .cancelable(true)
                    .titleGravity(GravityEnum.CENTER)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            dialog.dismiss();
                        }
                    })
                    .dismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            removeFragment(mapFragment);
                        }
                    });

            MaterialDialog dialog = builder.build();
            View view = dialog.getCustomView();

            if (view != null) {
                // When the fragment is detached, the stored activity is used to reach the fragment
                // manager.
                if (getActivity() == null) {
                    mapFragment = (SupportMapFragment) ((FragmentActivity)mainActivity).getSupportFragmentManager().findFragmentById(R.id.fragment_mappa);
                } else {
                    mapFragment = (SupportMapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.fragment_mappa);
                }


                if (mapFragment != null) {
                    mapFragment.getMapAsync(this);
                }

                ((View) view.findViewById(R.id.legenda)).setVisibility(View.VISIBLE);
            }

            // The window attributes are copied and widened to full screen width. They are applied
            // after show, and failures in either step are only printed.
            WindowManager.LayoutParams layoutParams = null;
            try {
                layoutParams = new WindowManager.LayoutParams();
                layoutParams.copyFrom(dialog.getWindow().getAttributes());
                layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

            } catch (Exception e) {
                e.printStackTrace();
            }
            dialog.show();
            try {
                dialog.getWindow().setAttributes(layoutParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Removes the map fragment only if the manager still finds it by id, so a second dismiss does
     * nothing. The stored activity is used when the fragment is detached.
     */
    private void removeFragment(SupportMapFragment frag) {
        if (getActivity() != null) {
            if (null != frag && getActivity().getSupportFragmentManager().findFragmentById(frag.getId()) != null) {
                getActivity().getSupportFragmentManager().beginTransaction().remove(frag).commit();
            }
        } else {
            FragmentActivity fragAttivo = (FragmentActivity) mainActivity;
            if (null != frag && fragAttivo.getSupportFragmentManager().findFragmentById(frag.getId()) != null) {
                fragAttivo.getSupportFragmentManager().beginTransaction().remove(frag).commit();
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap mappa) {
        LatLng latlong = new LatLng(newLatitudine, newLongitudine);
        try {
            // Throws SecurityException without location permission. That is caught, and the map
            // simply shows no own-position dot.
            mappa.setMyLocationEnabled(true);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        mappa.setInfoWindowAdapter(new MyCustomAdapterForItems());

        String marca = impiantoEPrezzi.getMarca();
        String impianto = impiantoEPrezzi.getImpianto();
        String snippet=impianto;
        // A station with an empty name line uses "town, address" as its snippet.
        if(impiantoEPrezzi.getImpianto().equals("")){
            snippet = impiantoEPrezzi.getComune() + ", " + impiantoEPrezzi.getIndirizzo();
        }

        BitmapDescriptor icona = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_YELLOW);
        originalMarker = mappa.addMarker(new MarkerOptions().title(impiantoEPrezzi.getPrezzo() + " " + marca).snippet(snippet).icon(icona).position(latlong));
        originalMarker.setTag(impiantoEPrezzi);
        originalMarker.showInfoWindow();

        mappa.moveCamera(CameraUpdateFactory.newLatLngZoom(latlong, 13));

        if (iMarker != null) {
            for (Marker marker : iMarker) {
                marker.remove();
            }
        }
        if (copia != null) {
            mettiIBenzinai(mappa,latlong, copia, false);
        }

        mappa.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                Calendar dataDaVedere = Calendar.getInstance();
                dataDaVedere.add(Calendar.DAY_OF_MONTH, -prefGiorni);
                SqlImpianti sqlImpianti = new SqlImpianti();

                // Effective fuel code: prefTipoCarburante when above 0, otherwise the vehicle's
                // first fuel, and 1 if that is 0 as well. With no vehicle it stays 1.
                int prefTipoCarbEffettivo=1;
                if(prefTipoCarburante>0) {
                    prefTipoCarbEffettivo = prefTipoCarburante;
                }else{
                    if (dbMezzo != null) {
                        prefTipoCarbEffettivo = dbMezzo.getAlimentazione1();
                        if (prefTipoCarbEffettivo == 0) {
                            prefTipoCarbEffettivo = 1;  //benzina normale solo di default
                        }
                    }
                }

                LatLng sel = new LatLng(latLng.latitude, latLng.longitude);
                DBAdapter.getInstance().setWriteAheadLoggingEnabled(true);

                // Stays empty in the network branches. The call below then only clears old pins
                // and recolours the main marker, and the network callback redraws with its results
                // because it receives mappa.
                ArrayList<ImpiantoEPrezzi> backupCopiaGlb = new ArrayList<>();
                if(prefTipoCarburante==6 || variePreferenze.getString("pref_nation_prices", "").equalsIgnoreCase("xx")){
                    System.out.println("axxaz 3");
                    doGetRequestElettrico(latLng.latitude, latLng.longitude, mappa);
                }else if(variePreferenze.getString("pref_nation_prices", "").equalsIgnoreCase("at")){
                    doGetRequestAustria(latLng.latitude, latLng.longitude, mappa);
                }else if(variePreferenze.getString("pref_nation_prices", "").equalsIgnoreCase("de")) {
                    doGetRequestGermania(latLng.latitude, latLng.longitude, mappa);
                } else{

                    backupCopiaGlb = sqlImpianti.prendiVicini(prefQuanti, prefTipoCarbEffettivo, sel.latitude, sel.longitude, prefDistanzaMassima, dataDaVedere.getTimeInMillis(), prefOrdinamento,false);
                }
                DBAdapter.getInstance().setWriteAheadLoggingEnabled(false);

                mettiIBenzinai(mappa, sel, backupCopiaGlb, true);
            }
        });
    }

    /**
     * Builds info-window content for every marker from a single view that is inflated once and
     * refilled on each call. getInfoWindow returns null, so the map draws its default frame around
     * this content.
     */
    public class MyCustomAdapterForItems implements GoogleMap.InfoWindowAdapter {

        private final View myContentsView;

        MyCustomAdapterForItems() {
            if (getActivity() != null) {
                myContentsView = getActivity().getLayoutInflater().inflate(R.layout.custom_info_prezzi, null);
            } else {
                myContentsView = null;
            }
        }

        @Override
        public View getInfoContents(Marker marker) {
            IconicsImageView iconaImage = (IconicsImageView) myContentsView.findViewById(R.id.pompa);
            IconicsTextView title1 = ((IconicsTextView) myContentsView.findViewById(R.id.title));
            if (title1 != null && marker.getTitle()!= null) {
                title1.setText(marker.getTitle());
            }

            IconicsTextView snippet = ((IconicsTextView) myContentsView.findViewById(R.id.snippet));
            TextView prezzo0 = ((TextView) myContentsView.findViewById(R.id.prezzo_medio));
            TextView prezzo1 = ((TextView) myContentsView.findViewById(R.id.prezzo_medio1));
            TextView prezzo2 = ((TextView) myContentsView.findViewById(R.id.prezzo_medio2));
            TextView prezzo3 = ((TextView) myContentsView.findViewById(R.id.prezzo_medio3));
            TextView aggiorna = ((TextView) myContentsView.findViewById(R.id.aggiornamento));
            if(marker.getTag()!=null){
                ImpiantoEPrezzi dbImpianto = (ImpiantoEPrezzi) marker.getTag();
                SqlImpianti sqlImpianti = new SqlImpianti();

                if(dbImpianto.getTipo()!=null && dbImpianto.getTipo().equals("ELE")) {
                    iconaImage.setIcon(new IconicsDrawable(mainActivity)
                            .icon(CommunityMaterial.Icon.cmd_ev_station)
                            .color(ContextCompat.getColor(mainActivity, R.color.green_400))
                            .sizeDp(26));
                }

                // Writes the fallback fuel into the field itself, so later queries also use the
                // vehicle's first fuel, or 1 if that is 0.
                if (prefTipoCarburante<=0 && dbMezzo != null) {
                    prefTipoCarburante = dbMezzo.getAlimentazione1();
                    if (prefTipoCarburante == 0) {
                        prefTipoCarburante = 1;
                    }
                }

                // The vehicle's other fuel is used when the current code matches one of its two.
                // For a vehicle with fuels 1 and 4 and a current code of 4, alimentazione2 becomes
                // 1.
                int alimentazione2 = 0;
                if (dbMezzo != null && dbMezzo.getAlimentazione2() != 0) {
                    if (prefTipoCarburante == dbMezzo.getAlimentazione1()) {
                        alimentazione2 = dbMezzo.getAlimentazione2();
                    } else if (prefTipoCarburante == dbMezzo.getAlimentazione2()) {
                        alimentazione2 = dbMezzo.getAlimentazione1();
                    }
                }

                // Values below 100 count as no date. Germany and both charge-point providers store
                // 0 or 1, so their info window never shows an age.
                if(dbImpianto.getDataAggiornamento()<100){
                    aggiorna.setText("");
                }else {
                    aggiorna.setText(DateUtils.getRelativeTimeSpanString(dbImpianto.getDataAggiornamento(), System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS).toString());
                }

                ArrayList<DbPrezzo> dbPrezzoList = new ArrayList<>();

                // Austrian and German stations exist only in memory, so their prices come from
                // entries in copia1 with the same id. For Germany that list holds only the
                // selected kind, for example e10 and e5 when petrol is chosen.
                if(dbImpianto.getIdImpianto().startsWith("AT") || dbImpianto.getIdImpianto().startsWith("DE")){
                    for (ImpiantoEPrezzi impiantoEPrezzi : copia1){
                        if(impiantoEPrezzi.getIdImpianto().equals(dbImpianto.getIdImpianto())){
                            DbPrezzo nuovoPrezzo = new DbPrezzo();
                            nuovoPrezzo.setCarburante(impiantoEPrezzi.getCarburante());
                            nuovoPrezzo.setPrezzo(impiantoEPrezzi.getPrezzo());
                            dbPrezzoList.add(nuovoPrezzo);
                        }
                    }
                }else {
                    dbPrezzoList = sqlImpianti.getAllPrezzi(dbImpianto.getIdImpianto(), prefTipoCarburante, alimentazione2);
                }
                // With no matching prices, the marker's own fuel and price are shown as the single
                // line.
                if(dbPrezzoList.size()==0){
                    DbPrezzo nuovoPrezzo = new DbPrezzo();
                    nuovoPrezzo.setCarburante(dbImpianto.getCarburante());
                    nuovoPrezzo.setPrezzo(dbImpianto.getPrezzo());
                    dbPrezzoList.add(nuovoPrezzo);
                }

                if (title1 != null) {
                    String nomeMarca = dbImpianto.getMarca();
                    if (nomeMarca == null || nomeMarca.equals("")) {
                        nomeMarca = dbImpianto.getNome();
                    }
                    // "{cmd-star}" is an Iconics icon token that the IconicsTextView draws as a
                    // star.
                    if(dbImpianto.isPreferito()){
                        title1.setText(String.format(Locale.getDefault(), "{cmd-star} %s", nomeMarca));
                    }else{
                        title1.setText(nomeMarca);
                    }

                }
                if (snippet != null) {
                    snippet.setText(marker.getSnippet());
                }

                // All four lines are reset because the view is reused. Lines three and four are
                // hidden until a third or fourth price fills them.
                prezzo0.setText("");
                prezzo1.setText("");
                prezzo2.setText("");
                prezzo3.setText("");
                prezzo2.setVisibility(View.GONE);
                prezzo3.setVisibility(View.GONE);
                int indice =0;
                String unPrezzo;
                // Zero prices are skipped without using up a line, and the loop stops after four
                // lines. For prices 1.799, 0 and 1.899, only two lines are filled.
                for (DbPrezzo dbPrezzo : dbPrezzoList) {
                    if(indice>3){
                        break;
                    }
                    if(dbPrezzo.getPrezzo()==0){
                        continue;
                    }
                    unPrezzo = String.format(Locale.getDefault(), "%.3f %s", dbPrezzo.getPrezzo(), dbPrezzo.getCarburante());
                    if(indice==0) {
                        prezzo0.setText(unPrezzo);
                    }else if(indice==1){
                        prezzo1.setText(unPrezzo);
                    }else if(indice==2){
                        prezzo2.setText(unPrezzo);
                        prezzo2.setVisibility(View.VISIBLE);
                    }else if(indice==3){
                        prezzo3.setText(unPrezzo);
                        prezzo3.setVisibility(View.VISIBLE);
                    }
                    indice++;
                }
                // Charge points have price 0, so the loop above wrote nothing. Their name and
                // connector list go into the first two lines, and the usage cost replaces the
                // snippet.
                if(dbImpianto.getTipo()!=null && dbImpianto.getTipo().equals("ELE")){
                    if(dbImpianto.getNome()!=null){
                        prezzo0.setText(dbImpianto.getNome());
                        prezzo1.setText(dbImpianto.getImpianto());
                    }else {
                        prezzo0.setText(dbImpianto.getImpianto());
                    }
                    if(dbImpianto.getNote()!=null) {
                        if (snippet != null) {
                            snippet.setText(dbImpianto.getNote());
                        }
                    }
                }
            }else{
                if (snippet != null) {
                    snippet.setText(marker.getSnippet());
                }
            }

            return myContentsView;
        }

        @Override
        public View getInfoWindow(Marker marker) {

            return null;
        }
    }

    /**
     * Draws up to 16 surrounding stations. The first pass finds the lowest and highest price among
     * the first 16 located, distinct stations, and the second pass adds the coloured pins. The
     * camera then fits the own position and all pins.
     */
    private void mettiIBenzinai(GoogleMap mappa,LatLng miaPosizione, ArrayList<ImpiantoEPrezzi> lista, boolean apriInfo) {
        if (iMarker != null) {
            for (Marker marker : iMarker) {
                marker.remove();
            }
        }
        iMarker = new ArrayList<>();

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        // A null or (0, 0) position is left out of the bounds. The network callbacks pass null, so
        // only the pins are framed.
        if(miaPosizione !=null && (miaPosizione.latitude!=0.0 || miaPosizione.longitude !=0.0)) {
            builder.include(new LatLng(miaPosizione.latitude, miaPosizione.longitude));
        }

        int pinNum = 0;
        String unPrezzo;
        HashMap<String, Integer> chiHo = new HashMap<>();
        double prezzoMin = Double.MAX_VALUE;
        double prezzoMax = 0.0;
        String idTrovato = "";
        for (ImpiantoEPrezzi prezzi : lista) {
            // Entries without coordinates and repeated station ids are skipped, so each station
            // counts once. The check above 15 stops the scan after 16 stations.
            if((prezzi.getLatitudine()==0.0 && prezzi.getLongitudine()==0.0) || chiHo.containsKey(prezzi.getIdImpianto())){
                continue;
            }else{
                chiHo.put(prezzi.getIdImpianto(),1);
            }

            if(pinNum>15){
                break;
            }
            // The id of the cheapest station is remembered so its info window can be opened when
            // apriInfo is set.
            if(prezzi.getPrezzo() < prezzoMin){
                prezzoMin = prezzi.getPrezzo();
                idTrovato = prezzi.getIdImpianto();
            }
            if(prezzi.getPrezzo() > prezzoMax){
                prezzoMax = prezzi.getPrezzo();
            }
            pinNum ++;
        }

        BitmapDescriptor icona3;
        BitmapDescriptor icona = null;
        BitmapDescriptor icona1 = BitmapDescriptorFactory.fromResource(R.drawable.pin_price_1);
        BitmapDescriptor icona2 = BitmapDescriptorFactory.fromResource(R.drawable.pin_price_2);
        BitmapDescriptor icona4 = BitmapDescriptorFactory.fromResource(R.drawable.pin_price_3);
        BitmapDescriptor icona5 = BitmapDescriptorFactory.fromResource(R.drawable.pin_price_4);
        BitmapDescriptor icona6 = BitmapDescriptorFactory.fromResource(R.drawable.pin_price_5);

        BitmapDescriptor iconaColonnina = BitmapDescriptorFactory.fromResource(R.drawable.pin_charge_private);
        BitmapDescriptor iconaColonninaPub = BitmapDescriptorFactory.fromResource(R.drawable.pin_charge);
        // The price range is cut into sixths. Prices below min plus one step get pin 1, and so on
        // up to pin 4 below min plus four steps; everything else gets pin 5. With min 1.700 and
        // max 1.940 the step is 0.040, so 1.750 gets pin 2. When all prices are equal the step is
        // 0, and every pin, including an all-zero charge-point list, gets pin 5.
        double stepPrezzo = (prezzoMax-prezzoMin)/6.0;

        if(impiantoEPrezzi.getTipo()!=null && impiantoEPrezzi.getTipo().equals("ELE")) {
            // Charge points with usage types 2, 3 or 6 get the private charging pin, and all
            // others get the public one. Only the first charge-point provider sets this usage
            // type.
            if(impiantoEPrezzi.getTipoImpianto()==2 || impiantoEPrezzi.getTipoImpianto()==3 || impiantoEPrezzi.getTipoImpianto()==6) {
                originalMarker.setIcon(iconaColonnina);
            }else{
                originalMarker.setIcon(iconaColonninaPub);
            }
        }else {
            if (impiantoEPrezzi.getPrezzo() < prezzoMin + stepPrezzo) {
                icona = icona1;
            } else if (impiantoEPrezzi.getPrezzo() < prezzoMin + (2 * stepPrezzo)) {
                icona = icona2;
            } else if (impiantoEPrezzi.getPrezzo() < prezzoMin + (3 * stepPrezzo)) {
                icona = icona4;
            } else if (impiantoEPrezzi.getPrezzo() < prezzoMin + (4 * stepPrezzo)) {
                icona = icona5;
            } else {
                icona = icona6;
            }

            if (icona != null) {
                originalMarker.setIcon(icona);
            }
        }

        HashMap<String, Integer> chiHo1 = new HashMap<>();
        String lastID="";
        int pinNum1 = 0;
        boolean poiApro=false;
        for (ImpiantoEPrezzi prezzi : lista) {
            // Skips entries without coordinates, the same id as the previous entry, and any id
            // already drawn. At most 16 pins are added.
            if((prezzi.getLatitudine()==0.0 && prezzi.getLongitudine()==0.0) || prezzi.getIdImpianto().equals(lastID)){
                continue;
            }else{
                if(pinNum1>15){
                    break;
                }
                if(chiHo1.containsKey(prezzi.getIdImpianto())){
                    continue;
                }else{
                    chiHo1.put(prezzi.getIdImpianto(),1);
                }
                unPrezzo = prezzi.getImpianto();
                if(prezzi.getImpianto().equals("")){
                    unPrezzo = prezzi.getComune() + ", " + prezzi.getIndirizzo();
                }

                if(prezzi.getTipo()!=null && prezzi.getTipo().equals("ELE")) {
                    if(prezzi.getTipoImpianto()==2 || prezzi.getTipoImpianto()==3 || prezzi.getTipoImpianto()==6) {
                        icona3 = iconaColonnina;
                    }else{
                        icona3 = iconaColonninaPub;
                    }
                }else {
                    if (prezzi.getPrezzo() < prezzoMin + stepPrezzo) {
                        icona3 = icona1;
                    } else if (prezzi.getPrezzo() < prezzoMin + (2 * stepPrezzo)) {
                        icona3 = icona2;
                    } else if (prezzi.getPrezzo() < prezzoMin + (3 * stepPrezzo)) {
                        icona3 = icona4;
                    } else if (prezzi.getPrezzo() < prezzoMin + (4 * stepPrezzo)) {
                        icona3 = icona5;
                    } else {
                        icona3 = icona6;
                    }
                }

                LatLng latlong = new LatLng(prezzi.getLatitudine(), prezzi.getLongitudine());
                Marker marker1 = mappa.addMarker(new MarkerOptions().title(prezzi.getPrezzo() + " " + prezzi.getMarca()).snippet(unPrezzo).icon(icona3).position(latlong));
                marker1.setTag(prezzi);
                if(prezzi.getTipo()!=null && prezzi.getTipo().equals("ELE")) {
                    if(prezzi.getTipoImpianto()==2 || prezzi.getTipoImpianto()==3 || prezzi.getTipoImpianto()==6) {
                        marker1.setIcon(iconaColonnina);
                    }else{
                        marker1.setIcon(icona3);
                    }
                }
                iMarker.add(marker1);
                // With apriInfo set, only the first pin of the cheapest station opens its info
                // window.
                if(apriInfo && prezzi.getIdImpianto().equals(idTrovato) && !poiApro){
                    marker1.showInfoWindow();
                    poiApro=true;
                }

                // Both listeners are reassigned on each pass, and the last assignment stays in
                // effect. A tap on a window hides it.
                mappa.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(Marker marker) {
                        marker.hideInfoWindow();
                    }
                });
                mappa.setOnInfoWindowLongClickListener(new GoogleMap.OnInfoWindowLongClickListener() {
                    @Override
                    public void onInfoWindowLongClick(Marker marker) {
                        // A long press on a window opens the station's URL when it has one.
                        // Otherwise it toggles the favourite in the database, updates the matching
                        // rows in copia and refreshes the list. Austria and Germany are excluded.
                        if(!variePreferenze.getString("pref_nation_prices", "").equalsIgnoreCase("at") && !variePreferenze.getString("pref_nation_prices", "").equalsIgnoreCase("de")) {
                            if (marker.getTag() != null) {
                                ImpiantoEPrezzi dbImpianto = (ImpiantoEPrezzi) marker.getTag();
                                if(dbImpianto.getUrl()!=null && !dbImpianto.getUrl().equals("")) {
                                    String web = dbImpianto.getUrl();
                                    Intent i = new Intent(Intent.ACTION_VIEW);
                                    i.setData(Uri.parse(web));
                                    mainActivity.startActivity(i);
                                }else{
                                    dbImpianto.setPreferito(!dbImpianto.isPreferito());
                                    SqlImpianti sqlImpianti = new SqlImpianti();
                                    sqlImpianti.modificaPreferito(dbImpianto.getIdImpianto(), dbImpianto.isPreferito());

                                    marker.showInfoWindow();
                                    for(ImpiantoEPrezzi impiantoEPrezzi : copia){
                                        if(impiantoEPrezzi.getIdImpianto()!=null && impiantoEPrezzi.getIdImpianto().equals(dbImpianto.getIdImpianto())) {
                                            impiantoEPrezzi.setPreferito(dbImpianto.isPreferito());
                                        }
                                    }
                                    mAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                });
                lastID = prezzi.getIdImpianto();
                pinNum1++;
                builder.include(new LatLng(prezzi.getLatitudine(), prezzi.getLongitudine()));
            }
        }

        // One pin at the same spot as the bounds zooms to level 15 on it, and anything else fits
        // the bounds with the padding dimension. Both use an 800 ms animation, and exceptions from
        // the bounds animation are swallowed.
        if (pinNum1 > 0) {
            LatLngBounds bounds = builder.build();

            int padding = Math.round(MyApplication.getInstance().getAppContext().getResources().getDimension(R.dimen.map_rif_padding));
            if (bounds.northeast.longitude == bounds.southwest.longitude && bounds.northeast.latitude == bounds.southwest.latitude) {
                mappa.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(bounds.northeast.latitude, bounds.northeast.longitude), 15), 800, null);
            } else {
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
                try {
                    mappa.animateCamera(cu, 800, null);
                }catch(Exception ignored){
                }
            }

            mappa.getUiSettings().setMapToolbarEnabled(true);
        }
    }

    /**
     * Throttles location starts to one per 1000 ms and runs the real work on an AsyncTask pool
     * thread. A rejected call only stops the refresh spinner.
     */
    public void settingsRequest(Activity activity){
        if((System.currentTimeMillis()-settato)>1000) {
            settato = System.currentTimeMillis();

            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    System.out.println("Questo thread inizio");
                    settingsRequest(activity, true);
                    System.out.println("Questo thread fine");
                }
            });
        }else{
            if (swipeContainer != null) {
                swipeContainer.setRefreshing(false);
            }
        }
    }

    /**
     * Checks the location settings for a balanced-power request (10 s interval, 5 s fastest). If
     * they are satisfied and permission is granted, it reads the last known location, reloads
     * stations and posts UPDATE_LATLNG. If they are not, it asks the system to show the settings
     * dialog.
     */
    public void settingsRequest(final Activity activity, boolean fromRefresh){
        System.out.println("Test GPS x");
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        builder.setAlwaysShow(true);
        final Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(activity).checkLocationSettings(builder.build());

        // Listeners are attached on the UI thread, and only while the fragment still has an
        // activity.
        if(getActivity()!=null) {
            Objects.requireNonNull(getActivity()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    task.addOnSuccessListener(activity, new OnSuccessListener<LocationSettingsResponse>() {
                        @Override
                        public void onSuccess(LocationSettingsResponse response) {
                            // All location settings are satisfied. The client can initialize location
                            // requests here.
                            System.out.println("Ok GPS attivo");
                            // Without either location permission it returns silently, and no query
                            // runs.
                            if (ActivityCompat.checkSelfPermission(mainActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mainActivity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                return;
                            }
                            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(activity);
                            mFusedLocationClient.getLastLocation().addOnSuccessListener(mainActivity, new OnSuccessListener<Location>() {
                                @Override
                                public void onSuccess(Location location) {
                                    System.out.println("Arrivato qui con location = null? " + location);
                                    if (location != null) {
                                        System.out.println("okok Fatto locaton nuova! " + location.getAccuracy());
                                        if (isAdded()) {
                                            Calendar dataDaVedere = Calendar.getInstance();
                                            // Skips the database query if one ran within the last
                                            // 2000 ms. The message below is still posted, so the
                                            // handler republishes the current copia1.
                                            if (System.currentTimeMillis() > (quandoFatto + 2000)) {
                                                dataDaVedere.add(Calendar.DAY_OF_MONTH, -prefGiorni);
                                                SqlImpianti sqlImpianti = new SqlImpianti();

                                                int prefTipoCarbEffettivo=1;
                                                if(prefTipoCarburante>0) {
                                                    prefTipoCarbEffettivo = prefTipoCarburante;
                                                }else{
                                                    if (dbMezzo != null) {
                                                        prefTipoCarbEffettivo = dbMezzo.getAlimentazione1();
                                                        if (prefTipoCarbEffettivo == 0) {
                                                            prefTipoCarbEffettivo = 1;  //benzina normale solo di default
                                                        }
                                                    }
                                                }

                                                miaLatitudine = location.getLatitude();
                                                miaLongitudine = location.getLongitude();
                                                System.out.println("ele fatto4");
                                                DBAdapter.getInstance().setWriteAheadLoggingEnabled(true);

                                                // Applying the active slot reloads with the new
                                                // coordinates. The network request repeated below
                                                // then falls into the 10-second throttle, or into
                                                // the in-flight guard for charge points.
                                                if(pref1BottoneAttivo==2) {
                                                    seguiImpostazioni(1);
                                                }else if(pref2BottoneAttivo==2) {
                                                    seguiImpostazioni(2);
                                                }
                                                if (prefTipoCarburante == 6 || variePreferenze.getString("pref_nation_prices", "").equalsIgnoreCase("xx")) {
                                                    doGetRequestElettrico(miaLatitudine, miaLongitudine, null);
                                                }else if (variePreferenze.getString("pref_nation_prices", "").equalsIgnoreCase("at")) {
                                                    doGetRequestAustria(miaLatitudine, miaLongitudine, null);
                                                }else if (variePreferenze.getString("pref_nation_prices", "").equalsIgnoreCase("de")) {
                                                    doGetRequestGermania(miaLatitudine, miaLongitudine, null);
                                                } else {
                                                    copia1 = sqlImpianti.prendiVicini(prefQuanti, prefTipoCarbEffettivo, location.getLatitude(), location.getLongitude(), prefDistanzaMassima, dataDaVedere.getTimeInMillis(), prefOrdinamento, true);
                                                    quandoFatto = System.currentTimeMillis();
                                                }
                                                DBAdapter.getInstance().setWriteAheadLoggingEnabled(false);
                                            }
                                        }

                                        // Posted after the query so the handler publishes the
                                        // fresh copia1 in database mode, or starts the address
                                        // service in network modes.
                                        Message.obtain(mHandler, UPDATE_LATLNG, location).sendToTarget();
                                    } else {
                                        // With no last location, a null message is posted, which
                                        // in database mode republishes copia1. TabAdapter then
                                        // starts position-only location updates.
                                        Message.obtain(mHandler, UPDATE_LATLNG, null).sendToTarget();
                                        setListenerOld();
                                        TabAdapter.getInstance().startLocationSoloPosizione();
                                    }
                                }
                            });
                        }
                    });

                    task.addOnFailureListener(activity, new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            // The failure is cast to ApiException. Only RESOLUTION_REQUIRED
                            // triggers the system dialog, and every other status is ignored.
                            int statusCode = ((ApiException) e).getStatusCode();
                            System.out.println("NO GPS non attivo");
                            switch (statusCode) {
                                case CommonStatusCodes.RESOLUTION_REQUIRED:
                                    // Location settings are not satisfied, but this can be fixed
                                    // by showing the user a dialog.
                                    try {
                                        ResolvableApiException resolvable = (ResolvableApiException) e;
                                        resolvable.startResolutionForResult(activity, REQUEST_CHECK_SETTINGS);
                                    } catch (IntentSender.SendIntentException sendEx) {
                                        // Ignore the error.
                                    }
                                    break;
                            }
                        }
                    });
                }
            });
        }
    }

    private class AddressResultReceiver extends ResultReceiver {
        /**
         * The handler passed in decides the thread of onReceiveResult. startIntentService creates
         * it on the calling thread, which is the main thread when reached from mHandler.
         */
        AddressResultReceiver(Handler handler) {
            super(handler);
        }

        /**
         * Receives the location back from FetchAddressIntentService and reloads the stations around it.
         */
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {

            // The location comes back under the input key. Only the three network modes issue a
            // request, and database mode does nothing here.
            Location location = resultData.getParcelable("com.dorvano.myfuellog2.INPUT_DATA_KEY");
            if(prefTipoCarburante==6 || variePreferenze.getString("pref_nation_prices", "").equalsIgnoreCase("xx")) {
                System.out.println("axxaz 5");
                doGetRequestElettrico(location.getLatitude(), location.getLongitude(), null);
            }else if(variePreferenze.getString("pref_nation_prices", "").equalsIgnoreCase("at")){
                doGetRequestAustria(location.getLatitude(), location.getLongitude(), null);
            }else if(variePreferenze.getString("pref_nation_prices", "").equalsIgnoreCase("de")){
                doGetRequestGermania(location.getLatitude(), location.getLongitude(), null);
            }
        }
    }

    /**
     * Sends the location and a result receiver to FetchAddressIntentService. Any failure to start
     * it is printed and ignored.
     */
    private void startIntentService(Location location) {
        try {
            AddressResultReceiver mResultReceiver = new AddressResultReceiver(new Handler());
            Intent intent = new Intent(mainActivity, FetchAddressIntentService.class);
            intent.putExtra("com.dorvano.myfuellog2.RECEIVER", mResultReceiver);
            intent.putExtra("com.dorvano.myfuellog2.LOCATION_DATA_EXTRA", location);
            mainActivity.startService(intent);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Queries the Austrian service for one fuel inside a box around the point. Each returned price
     * becomes its own row with distance and compass direction. The rows are posted to the main
     * thread to replace copia1 and copia, and the pins are redrawn when a map was passed.
     */
    void doGetRequestAustria(double latitudine, double longitudine, GoogleMap mappa) {

        if(progress!=null){
            progress.setVisibility(View.VISIBLE);
        }

        // Fuel defaults to super, becomes diesel when the vehicle's first fuel is 2, and is
        // overridden by codes 1 or 2. A diesel vehicle with code 1 therefore asks for super.
        String fuelTypeCode = "SUP";
        if(dbMezzo.getAlimentazione1()==2) {
            fuelTypeCode = "DIE";
        }
        if(prefTipoCarburante==1) {
            fuelTypeCode = "SUP";
        }
        if(prefTipoCarburante==2) {
            fuelTypeCode = "DIE";
        }

        if (fuelTypeCode.equals("SUP")) {
            // A repeat for the same fuel within 10 seconds stops the spinners and returns, so the
            // list keeps its current content.
            if((quandoFattoAt1+10000)>System.currentTimeMillis()){
                if(swipeContainer !=null) {
                    swipeContainer.setRefreshing(false);
                }
                progress.setVisibility(View.GONE);
                System.out.println("Appena fatto!!!!!!");
                return;
            }
            quandoFattoAt1=System.currentTimeMillis();
        }
        if (fuelTypeCode.equals("DIE")){
            if((quandoFattoAt2+10000)>System.currentTimeMillis()){
                if(swipeContainer !=null) {
                    swipeContainer.setRefreshing(false);
                }
                progress.setVisibility(View.GONE);
                System.out.println("Appena fatto!!!!!!");
                return;
            }
            quandoFattoAt2=System.currentTimeMillis();
        }

        // Cleared on the calling thread before the request is sent. The callback later replaces
        // copia1 with a new list.
        copia1.clear();

        System.out.println("Appena ok da fare");

        // determine the box around the position for getting all the gas stations around
        System.out.println("aaxxx ok con latitudine long "+latitudine+","+longitudine);
        double[] boundingbox = calcolaBox(latitudine, longitudine);

        String url = "http://www.spritpreisrechner.at/espritmap-app/GasStationServlet";

        HttpUrl.Builder builder = HttpUrl.parse(url).newBuilder();
        // The box is sent as minimum longitude, minimum latitude, maximum longitude and maximum
        // latitude, the order calcolaBox returns.
        String data = "['','" + fuelTypeCode + "',"+boundingbox[0]+","+boundingbox[1]+","+boundingbox[2]+","+boundingbox[3]+"]";
        builder.addQueryParameter("data", data);
        String link = builder.build().toString();
        Request request1 = new Request.Builder()
                .url(link)
                .build();

        Location myLocation = new Location("");
        myLocation.setLatitude(latitudine);
        myLocation.setLongitude(longitudine);
        OkHttpClient client = new OkHttpClient();
        client.newCall(request1).enqueue(new okhttp3.Callback() {

            @Override

            public void onFailure(Call call, final IOException e) {
                // A network failure is only logged on the main thread.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        System.out.println("Attenzione errore " + e.getMessage());
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    response.close();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mainActivity, "No service", Toast.LENGTH_SHORT).show();
                        }
                    });
                    // On a non-success status, the response is closed, a "No service" toast is
                    // posted and an IOException is thrown from the callback.
                    throw new IOException("Unexpected code " + response);
                } else {
                    final String myResponse = response.body().string();
                    try {
                        final ArrayList<ImpiantoEPrezzi> nuovi = new ArrayList<>();
                        JSONArray array = new JSONArray(myResponse);
                        String risposta = "";
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject jsonObject = new JSONObject(array.get(i).toString());
                            String stationName = jsonObject.getString("gasStationName");
                            String indirizzo = jsonObject.getString("address");
                            String city = jsonObject.getString("city");
                            String latStr = jsonObject.getString("latitude");
                            String lonStr = jsonObject.getString("longitude");

                            JSONArray array1 = new JSONArray(jsonObject.getJSONArray("spritPrice").toString());
                            for (int js = 0; js < array1.length(); js++) {
                                JSONObject jsonObject1 = new JSONObject(array1.get(js).toString());
                                String amount = jsonObject1.getString("amount");
                                String fuel = jsonObject1.getString("spritId");
                                // Prices without a validity time are stamped with the current
                                // time.
                                long okTime = System.currentTimeMillis();
                                try {
                                    okTime = jsonObject1.getLong("datValid");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                System.out.println("Stazione " + stationName+" "+indirizzo+" "+city + " " + fuel + " " + amount);
                                risposta = risposta + "Stazione " + stationName +" "+indirizzo+" " + city + " " + fuel + " " + amount + "\n";

                                final ImpiantoEPrezzi benz = new ImpiantoEPrezzi();
                                if (fuel.equalsIgnoreCase("die")) {
                                    benz.setCarburante("Diesel");
                                    benz.setTipoCarburante(2);
                                } else {
                                    benz.setCarburante("Super");
                                    benz.setTipoCarburante(1);
                                }

                                benz.setComune(city);
                                benz.setDataAggiornamento(okTime);
                                try {
                                    benz.setLatitudine(Double.parseDouble(latStr));
                                    benz.setLongitudine(Double.parseDouble(lonStr));
                                } catch (NumberFormatException nfe) {
                                    nfe.printStackTrace();
                                    continue;
                                }

                                Location locationNuovo = new Location("");
                                locationNuovo.setLatitude(benz.getLatitudine());
                                locationNuovo.setLongitude(benz.getLongitudine());
                                double distanza = myLocation.distanceTo(locationNuovo);
                                double bearing = myLocation.bearingTo(locationNuovo);
                                String direzione = "S";
                                // Bearings from Location.bearingTo run from -180 to 180 degrees,
                                // clockwise from north. Each 45-degree band gets one of eight
                                // directions, and what falls outside them, around ±180, stays S. A
                                // bearing of 100 becomes E.
                                if(bearing>-22.5 && bearing<22.5){
                                    direzione="N";
                                }else if(bearing>=22.5 && bearing<67.5) {
                                    direzione = "NE";
                                }else if(bearing>=67.5 && bearing<112.5) {
                                    direzione = "E";
                                }else if(bearing>=112.5 && bearing<157.5) {
                                    direzione = "SE";
                                }else if(bearing>-157.5 && bearing<=-112.5) {
                                    direzione = "SW";
                                }else if(bearing>-112.5 && bearing<=-67.5) {
                                    direzione = "W";
                                }else if(bearing>-67.5 && bearing<=-22.5) {
                                    direzione = "NW";
                                }
                                benz.setDistanzaMetri((int)Math.round(distanza));
                                benz.setDirezione(direzione);

                                // The id is built from the station and price indexes, so each
                                // price row has its own id. The info window's price lookup
                                // therefore finds only that row.
                                benz.setIdImpianto("AT" + i + js);
                                benz.setImpianto("");
                                benz.setIndirizzo(indirizzo);
                                benz.setIsSelf(1);
                                benz.setProvincia("AT");
                                benz.setMarca(stationName);
                                try {
                                    benz.setPrezzo(Double.parseDouble(amount));
                                } catch (NumberFormatException nfe) {
                                    continue;
                                }

                                // Zero or negative prices, and unparseable ones skipped above,
                                // never enter the list.
                                if (benz.getPrezzo() > 0) {
                                    nuovi.add(benz);
                                }
                            }
                        }
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {

                                System.out.println("axxaz in updateLat1 "+prefTipoCarburante);
                                // Replaced on the main thread, so copia1 is never touched by the
                                // adapter mid-update. These rows keep the service's order and are
                                // not sorted.
                                copia1 = nuovi;
                                copia.clear();
                                copia.addAll(copia1);
                                System.out.println("Elementi in copia = " + copia.size());
                                if (swipeContainer != null) {
                                    swipeContainer.setRefreshing(false);
                                }
                                mAdapter.notifyDataSetChanged();
                                progress.setVisibility(View.GONE);

                                if (copia.size() < 1) {
                                    nessunDistributore.setVisibility(View.VISIBLE);
                                } else {
                                    nessunDistributore.setVisibility(View.GONE);
                                }

                                if (mappa != null) {
                                    mettiIBenzinai(mappa,null, copia1, true);
                                }
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Turns the search radius into a latitude and longitude box. The radius is rounded to whole
     * km, one degree of latitude is taken as 110.54 km, and one degree of longitude as 111.32 km
     * times the cosine of the latitude. For 5000 m at latitude 48 this gives ±0.0452 degrees
     * latitude and ±0.0671 degrees longitude.
     */
    private double[] calcolaBox(double lat, double lon){
        // Math.round rounds halves up, so 500 m becomes 1 km while 400 m becomes 0 and gives an
        // empty box.
        float distanza = Math.round(prefDistanzaMassima/1000.0);
        System.out.println("Distanza calcolata = "+distanza);
        float kmLatitudine = 110.54f;
        float kmLongitudine = 111.32f;
        double LatDiffRadius = distanza/kmLatitudine;
        double LonDiffRadius = distanza/(kmLongitudine * Math.cos(Math.toRadians(lat)));

        double bbLatMin = lat-LatDiffRadius;
        double bbLongMin = lon-LonDiffRadius;
        double bbLatMax = lat+LatDiffRadius;
        double bbLongMax = lon+LonDiffRadius;
        double[] boundingbox = {bbLongMin, bbLatMin, bbLongMax,bbLatMax};
        System.out.println("Box = "+bbLatMin+","+bbLongMin+" con "+bbLatMax+","+bbLongMax);
        return boundingbox;
    }

    /**
     * Queries the German service for all fuels in a radius, then keeps only the requested kind in
     * copia1 and everything in copiaGlob. The result is sorted by price and distance and posted to
     * the main thread, and pins are redrawn when a map was passed.
     */
    void doGetRequestGermania(double latitudine, double longitudine, GoogleMap mappa) {

        if(progress!=null){
            progress.setVisibility(View.VISIBLE);
        }

        // Same fuel choice as for Austria: 1 by default, 2 for a diesel vehicle, and overridden by
        // codes 1 or 2.
        int tipoRichiesto = 1;
        if(dbMezzo.getAlimentazione1()==2) {
            tipoRichiesto = 2;
        }
        if(prefTipoCarburante==1) {
            tipoRichiesto = 1;
        }
        if(prefTipoCarburante==2) {
            tipoRichiesto = 2;
        }
        int prendiTipo = tipoRichiesto;

        // A single throttle covers both fuels. Within 10 seconds, copia1 is rebuilt from the
        // cached download filtered by type, so switching between petrol and diesel needs no new
        // request.
        if((quandoFattoDe+10000)>System.currentTimeMillis()){
            if(swipeContainer !=null) {
                swipeContainer.setRefreshing(false);
            }
            progress.setVisibility(View.GONE);
            System.out.println("Appena fatto!!!!!!");

            if(copiaGlob!=null && copiaGlob.size()>0) {
                copia1.clear();
                for(ImpiantoEPrezzi impiantoEPrezzi : copiaGlob){
                    if(impiantoEPrezzi.getTipoCarburante() == prendiTipo) {
                        copia1.add(impiantoEPrezzi);
                    }
                }
            }
            mHandler.post(new Runnable() {
                @Override
                public void run() {

                    copia.clear();
                    copia1 = ordinaImpianti(copia1);
                    copia.addAll(copia1);
                    System.out.println("Elementi in copia = " + copia.size());
                    if (swipeContainer != null) {
                        swipeContainer.setRefreshing(false);
                    }
                    mAdapter.notifyDataSetChanged();
                    progress.setVisibility(View.GONE);
                    System.out.println("axxaz in updateLat2 "+prefTipoCarburante);
                    if (copia.size() < 1) {
                        nessunDistributore.setVisibility(View.VISIBLE);
                    } else {
                        nessunDistributore.setVisibility(View.GONE);
                    }
                    if (mappa != null) {
                        mettiIBenzinai(mappa, null, copia1, true);
                    }

                    if(mappa!=null) {
                        // On the map, the toast tells the user the request was throttled and to
                        // wait.
                        Toast.makeText(mainActivity, mainActivity.getString(R.string.wait), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            return;
        }
        copia1.clear();
        quandoFattoDe=System.currentTimeMillis();
        // Radius in whole km, limited to 1 to 1000. For example, 50000 m gives 50 and 400 m gives
        // 1.
        int radius = (int) Math.round(((double) prefDistanzaMassima) / 1000.0);
        if (radius > 1000) {
            radius = 1000; //limit
        }
        if (radius < 1) {
            radius = 1; // 0km is not allowed
        }

        String url = "https://creativecommons.tankerkoenig.de/json/list.php";

        HttpUrl.Builder builder = HttpUrl.parse(url).newBuilder();
        builder.addQueryParameter("lat", ""+latitudine);
        builder.addQueryParameter("lng", ""+longitudine);
        builder.addQueryParameter("rad", ""+radius);
        builder.addQueryParameter("type", "all");
        builder.addQueryParameter("apikey", "YOUR_TANKERKOENIG_API_KEY");
        String link = builder.build().toString();
        Request request1 = new Request.Builder()
                .url(link)
                .build();

        Location myLocation = new Location("");
        myLocation.setLatitude(latitudine);
        myLocation.setLongitude(longitudine);
        OkHttpClient client = new OkHttpClient();
        client.newCall(request1).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (swipeContainer != null) {
                            swipeContainer.setRefreshing(false);
                        }
                        progress.setVisibility(View.GONE);
                        Toast.makeText(mainActivity, "No service", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    System.out.println("Risposta errata!!!");
                } else {
                    final String myResponse = response.body().string();
                    System.out.println("Eccolo : "+myResponse);
                    try {
                        // Both lists are cleared on the OkHttp thread before parsing. A response
                        // whose "ok" is false leaves them empty, and that empty result is still
                        // posted.
                        copia1.clear();
                        copiaGlob.clear();
                        JSONObject jsonObject2 = new JSONObject(myResponse);
                        boolean success = jsonObject2.getBoolean("ok");
                        if (success) {
                            JSONArray array = new JSONArray(jsonObject2.getJSONArray("stations").toString());
                            for (int i = 0; i < array.length(); i++) {
                                ImpiantoEPrezzi benz = new ImpiantoEPrezzi();
                                JSONObject jsonObject3 = new JSONObject(array.get(i).toString());

                                benz.setMarca(jsonObject3.getString("brand"));
                                benz.setNome(jsonObject3.getString("name"));
                                String street = jsonObject3.getString("street");
                                String houseNumber = jsonObject3.getString("houseNumber");
                                if (!houseNumber.equals("")) {
                                    street = street + ", " + houseNumber;
                                }
                                benz.setIndirizzo(street);
                                benz.setComune(jsonObject3.getString("place"));
                                String latStr = jsonObject3.getString("lat");
                                String lonStr = jsonObject3.getString("lng");
                                try {
                                    benz.setLatitudine(Double.parseDouble(latStr));
                                    benz.setLongitudine(Double.parseDouble(lonStr));
                                } catch (NumberFormatException nfe) {
                                    nfe.printStackTrace();
                                    continue;
                                }

                                int postCode = 0;
                                try {
                                    postCode = jsonObject3.getInt("postCode");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                benz.setIdImpianto("DE" + jsonObject3.getString("id"));
                                Location locationNuovo = new Location("");
                                locationNuovo.setLatitude(benz.getLatitudine());
                                locationNuovo.setLongitude(benz.getLongitudine());
                                double distanza = myLocation.distanceTo(locationNuovo);
                                double bearing = myLocation.bearingTo(locationNuovo);
                                String direzione = "S";
                                // Negative bearings map to NE, E and SE, and positive ones to NW,
                                // W and SW. Values matching no band, such as those exactly on an
                                // edge, keep S.
                                if (bearing > -22.5 && bearing < 22.5) {
                                    direzione = "N";
                                } else if (bearing > -67.5 && bearing < -22.5) {
                                    direzione = "NE";
                                } else if (bearing > -112.5 && bearing < -77.5) {
                                    direzione = "E";
                                } else if (bearing > -157.5 && bearing < -112.5) {
                                    direzione = "SE";
                                } else if (bearing > 112.5 && bearing < 157.5) {
                                    direzione = "SW";
                                } else if (bearing > 77.5 && bearing < 112.5) {
                                    direzione = "W";
                                } else if (bearing > 22.5 && bearing < 77.5) {
                                    direzione = "NW";
                                }
                                benz.setDistanzaMetri((int) Math.round(distanza));
                                benz.setDirezione(direzione);

                                // Date 0 makes the info window show no age for German stations.
                                benz.setDataAggiornamento(0);
                                benz.setImpianto("");
                                // The postcode is used when it parses as above 0, and "DE"
                                // otherwise.
                                if (postCode > 0) {
                                    benz.setProvincia("" + postCode);
                                } else {
                                    benz.setProvincia("DE");
                                }

                                // Missing prices stay 0.0, and the checks below then create no row
                                // for that fuel.
                                double benzD = 0.0;
                                try {
                                    benzD = jsonObject3.getDouble("diesel");
                                } catch (JSONException e) {
                                }

                                double benzE10 = 0.0;
                                try {
                                    benzE10 = jsonObject3.getDouble("e10");
                                } catch (JSONException e) {
                                }

                                double benzE5 = 0.0;
                                try {
                                    benzE5 = jsonObject3.getDouble("e5");
                                } catch (JSONException e) {
                                }

                                benz.setIsSelf(1);
                                // One row per available fuel: e10 and e5 as code 1, diesel as code
                                // 2. A station with e10 1.789, e5 1.849 and no diesel gives two
                                // petrol rows and none for diesel.
                                if (benzE10 > 0.0) {
                                    benz.setPrezzo(benzE10);
                                    benz.setTipoCarburante(1);
                                    benz.setCarburante("e10");

                                    if (prendiTipo == 1) {
                                        copia1.add(benz);
                                    }
                                    copiaGlob.add(benz);
                                }
                                if (benzE5 > 0.0) {
                                    ImpiantoEPrezzi nuovo = new ImpiantoEPrezzi();
                                    try {
                                        // Each extra fuel is a clone, so it shares the station
                                        // fields but has its own price and type. If cloning fails,
                                        // the fresh empty object gets only price, type and name.
                                        nuovo = (ImpiantoEPrezzi) benz.clone();
                                    } catch (CloneNotSupportedException e) {
                                        e.printStackTrace();
                                    }

                                    nuovo.setPrezzo(benzE5);
                                    nuovo.setTipoCarburante(1);
                                    nuovo.setCarburante("e5");
                                    if (prendiTipo == 1) {
                                        copia1.add(nuovo);
                                    }
                                    copiaGlob.add(nuovo);
                                }
                                if (benzD > 0.0) {
                                    ImpiantoEPrezzi nuovo = new ImpiantoEPrezzi();
                                    try {
                                        nuovo = (ImpiantoEPrezzi) benz.clone();
                                    } catch (CloneNotSupportedException e) {
                                        e.printStackTrace();
                                    }

                                    nuovo.setPrezzo(benzD);
                                    nuovo.setTipoCarburante(2);
                                    nuovo.setCarburante("diesel");
                                    if (prendiTipo == 2) {
                                        copia1.add(nuovo);
                                    }
                                    copiaGlob.add(nuovo);
                                }
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Posted even after a non-success response, so the list then shows whatever copia1
                // holds at that moment.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        copia.clear();
                        copia1 = ordinaImpianti(copia1);
                        copia.addAll(copia1);
                        System.out.println("Elementi in copia = " + copia.size());
                        if (swipeContainer != null) {
                            swipeContainer.setRefreshing(false);
                        }
                        mAdapter.notifyDataSetChanged();
                        progress.setVisibility(View.GONE);
                        System.out.println("axxaz in updateLat3 "+prefTipoCarburante);
                        if (copia.size() < 1) {
                            nessunDistributore.setVisibility(View.VISIBLE);
                        } else {
                            nessunDistributore.setVisibility(View.GONE);
                        }
                        if (mappa != null) {
                            mettiIBenzinai(mappa, null, copia1, true);
                        }
                    }
                });
            }
        });
    }

    /**
     * Charge-point entry point. It does nothing while a request is in flight, then sends provider
     * 0 to the first service and any other value to the second.
     */
    void doGetRequestElettrico(double latitudine, double longitudine, GoogleMap mappa) {

        if(inRicerca){
            return;
        }

        if(prefProvider==0){
            doGetRequestElettricoUno(latitudine, longitudine, mappa);
        }else{
            doGetRequestElettricoDue(latitudine, longitudine, mappa);
        }
    }

    /**
     * Queries the second charge-point service within a radius. Each location becomes one row with
     * a connector summary. Rows go to copiaGlob and are then sorted into copia1 and copia on the
     * main thread, with a 999 header row placed at the top of copia.
     */
    void doGetRequestElettricoDue(double latitudine, double longitudine, GoogleMap mappa) {

        System.out.println("tttipo carburante "+prefTipoCarburante);
        if(progress!=null){
            progress.setVisibility(View.VISIBLE);
        }

        // A repeat within 10 seconds rebuilds the list from the cached download, and a toast asks
        // for patience when called from the map.
        if((quandoFattoEle2+10000)>System.currentTimeMillis()){
            if(swipeContainer !=null) {
                swipeContainer.setRefreshing(false);
            }
            progress.setVisibility(View.GONE);
            System.out.println("Appena fatto!!!!!!");

            if(copiaGlob!=null && copiaGlob.size()>0) {
                copia1.clear();
                for(ImpiantoEPrezzi impiantoEPrezzi : copiaGlob){
                    copia1.add(impiantoEPrezzi);
                }
            }
            mHandler.post(new Runnable() {
                @Override
                public void run() {

                    copia.clear();
                    copia1.addAll(copiaGlob);
                    copia1 = ordinaImpianti(copia1);
                    copia.addAll(copia1);
                    // The header has fuel code 999 and an empty brand, and is added only to copia.
                    // It is skipped when the first row already is a header.
                    if (copia.size()>0 && copia.get(0).getTipoCarburante()!=999) {
                        ImpiantoEPrezzi nuovo = new ImpiantoEPrezzi();
                        nuovo.setTipoCarburante(999);
                        nuovo.setMarca("");
                        copia.add(0, nuovo);
                    }

                    System.out.println("Elementi in copia = " + copia.size());
                    if (swipeContainer != null) {
                        swipeContainer.setRefreshing(false);
                    }
                    mAdapter.notifyDataSetChanged();
                    progress.setVisibility(View.GONE);
                    System.out.println("axxaz in updateLat4 "+prefTipoCarburante);
                    if (copia.size() < 1) {
                        nessunDistributore.setVisibility(View.VISIBLE);
                    } else {
                        nessunDistributore.setVisibility(View.GONE);
                    }
                    if (mappa != null) {
                        mettiIBenzinai(mappa, null, copia1, true);
                    }

                    if(mappa!=null) {
                        Toast.makeText(mainActivity, mainActivity.getString(R.string.wait), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            return;
        }
        copia1.clear();
        quandoFattoEle2=System.currentTimeMillis();

        inRicerca = true;
        // Radius in whole km, limited to 1 to 100.
        int radius = (int) Math.round(((double) prefDistanzaMassima) / 1000.0);
        System.out.println("Questa dddistanza "+radius);
        if (radius > 100) {
            radius = 100; //limit
        }
        if (radius < 1) {
            radius = 1;
        }

        String url = "https://api.goingelectric.de/chargepoints";

        HttpUrl.Builder builder = HttpUrl.parse(url).newBuilder();
        builder.addQueryParameter("key", "YOUR_GOINGELECTRIC_API_KEY");
        builder.addQueryParameter("lat", ""+latitudine);
        builder.addQueryParameter("lng", ""+longitudine);
        builder.addQueryParameter("radius", ""+radius);

        String link = builder.build().toString();
        Request request1 = new Request.Builder()
                .url(link)
                .build();

        Location myLocation = new Location("");
        myLocation.setLatitude(latitudine);
        myLocation.setLongitude(longitudine);
        OkHttpClient client = new OkHttpClient();
        client.newCall(request1).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // Only the in-flight flag is cleared on failure, and the list is left as it is.
                inRicerca = false;
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                inRicerca = false;
                if (!response.isSuccessful()) {
                    System.out.println("Risposta errata!!!");
                } else {
                    final String myResponse = response.body().string();
                    // the request URL carries the API key, which stays out of the log
                    System.out.println("Ecco elettrico1 : "+request1.url().newBuilder().removeAllQueryParameters("key").build());
                    try {
                        copia1.clear();
                        copiaGlob.clear();
                        JSONObject jsonObject2 = new JSONObject(myResponse);

                        // Rows are parsed only when "status" equals "ok". Otherwise copia1 and
                        // copiaGlob stay empty after the clears above.
                        boolean success = jsonObject2.getString("status").equals("ok");
                        if (success) {
                            JSONArray array = new JSONArray(jsonObject2.getJSONArray("chargelocations").toString());
                            for (int i = 0; i < array.length(); i++) {
                                ImpiantoEPrezzi benz = new ImpiantoEPrezzi();
                                JSONObject jsonObject3 = new JSONObject(array.get(i).toString());

                                benz.setMarca(jsonObject3.getString("network"));
                                // The network name "false" is treated as no operator and shown as
                                // an empty brand.
                                if(benz.getMarca().equals("false")){
                                    benz.setMarca("");
                                }
                                benz.setNome(jsonObject3.getString("name"));
                                JSONObject jsonAdress = jsonObject3.getJSONObject("address");
                                benz.setIndirizzo(jsonAdress.getString("street"));
                                benz.setComune(jsonAdress.getString("city"));
                                String postCode = jsonAdress.getString("postcode");
                                benz.setNazione(jsonAdress.getString("country"));

                                JSONObject jsonCoordinate = jsonObject3.getJSONObject("coordinates");
                                String latStr = jsonCoordinate.getString("lat");
                                String lonStr = jsonCoordinate.getString("lng");
                                try {
                                    benz.setLatitudine(Double.parseDouble(latStr));
                                    benz.setLongitudine(Double.parseDouble(lonStr));
                                } catch (NumberFormatException nfe) {
                                    nfe.printStackTrace();
                                    continue;
                                }

                                Location locationNuovo = new Location("");
                                locationNuovo.setLatitude(benz.getLatitudine());
                                locationNuovo.setLongitude(benz.getLongitudine());
                                double distanza = myLocation.distanceTo(locationNuovo);
                                double bearing = myLocation.bearingTo(locationNuovo);
                                String direzione = "S";
                                if(bearing>-22.5 && bearing<22.5){
                                    direzione="N";
                                }else if(bearing>-67.5 && bearing<-22.5) {
                                    direzione = "NE";
                                }else if(bearing>-112.5 && bearing<-77.5) {
                                    direzione = "E";
                                }else if(bearing>-157.5 && bearing<-112.5) {
                                    direzione = "SE";
                                }else if(bearing>112.5 && bearing<157.5) {
                                    direzione = "SW";
                                }else if(bearing>77.5 && bearing<112.5) {
                                    direzione = "W";
                                }else if(bearing>22.5 && bearing<77.5) {
                                    direzione = "NW";
                                }
                                benz.setDistanzaMetri((int)Math.round(distanza));
                                benz.setDirezione(direzione);

                                benz.setDataAggiornamento(0);
                                benz.setImpianto("");
                                if (!postCode.equals("")) {
                                    benz.setProvincia("" + postCode);
                                } else {
                                    benz.setProvincia(benz.getNazione());
                                }

                                benz.setPrezzo(0.0d);
                                benz.setIdImpianto(jsonObject3.getString("ge_id"));

                                JSONArray array1 = jsonObject3.getJSONArray("chargepoints");
                                String virgola = "";
                                for (int js = 0; js < array1.length(); js++) {
                                    JSONObject jsonObject4 = new JSONObject(array1.get(js).toString());

                                    String tipo = jsonObject4.getString("type");

                                    int quantita = jsonObject4.getInt("count");
                                    double potenza = jsonObject4.getDouble("power");

                                    // Appends one line per connector group as count, type and
                                    // power. A group with count 2 and power 22 adds "2 <type> -
                                    // 22.00kw" in an English locale, and later groups start after
                                    // a newline.
                                    benz.setImpianto(String.format(Locale.getDefault(), "%s%s%d %s - %.2fkw", benz.getImpianto(), virgola, quantita, tipo, potenza));
                                    virgola = "\n";
                                }

                                benz.setTipo("ELE");
                                benz.setPrezzo(0.0d);
                                // Charge points get price 0 and fuel code 1, so ordinaImpianti
                                // orders them purely by distance.
                                benz.setTipoCarburante(1);
                                benz.setCarburante("");
                                benz.setNote("");

                                // A verified location gets date 1. That is still below 100, so no
                                // age is shown.
                                if(jsonObject3.getBoolean("verified")) {
                                    benz.setDataAggiornamento(1);
                                }else{
                                    benz.setDataAggiornamento(0);
                                }

                                // The URL field is stored with "https:" put in front. A long press
                                // on its info window opens it.
                                if(jsonObject3.has("url")){
                                    benz.setUrl("https:" + jsonObject3.getString("url"));
                                }

                                // Rows go only to copiaGlob here. The posted runnable moves them
                                // into copia1 on the main thread.
                                copiaGlob.add(benz);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        copia.clear();
                        // copia1 was cleared at the start of parsing, so here it receives the
                        // whole download, is sorted, and is then copied into copia.
                        copia1.addAll(copiaGlob);
                        copia1 = ordinaImpianti(copia1);
                        copia.addAll(copia1);
                        if (copia.size()>0 && copia.get(0).getTipoCarburante()!=999) {
                            ImpiantoEPrezzi nuovo = new ImpiantoEPrezzi();
                            nuovo.setTipoCarburante(999);
                            nuovo.setMarca("");
                            copia.add(0, nuovo);
                        }

                        System.out.println("Elementi in copia = " + copia.size());
                        if (swipeContainer != null) {
                            swipeContainer.setRefreshing(false);
                        }
                        mAdapter.notifyDataSetChanged();
                        progress.setVisibility(View.GONE);
                        System.out.println("axxaz in updateLat5 "+prefTipoCarburante);
                        if (copia.size() < 1) {
                            nessunDistributore.setVisibility(View.VISIBLE);
                        } else {
                            nessunDistributore.setVisibility(View.GONE);
                        }
                        if (mappa != null) {
                            mettiIBenzinai(mappa, null, copia1, true);
                        }
                    }
                });
            }
        });
    }

    /**
     * Queries the first charge-point service around the point. The number of results is limited by
     * prefQuanti, and the distance setting is not sent. The rest of the flow matches
     * doGetRequestElettricoDue: rows in copiaGlob, sorted on the main thread, with a 999 header in
     * copia.
     */
    void doGetRequestElettricoUno(double latitudine, double longitudine, GoogleMap mappa) {

        if(progress!=null){
            progress.setVisibility(View.VISIBLE);
        }

        // A repeat within 10 seconds reuses the cached download instead of calling the service.
        if((quandoFattoEle1+10000)>System.currentTimeMillis()){
            if(swipeContainer !=null) {
                swipeContainer.setRefreshing(false);
            }
            progress.setVisibility(View.GONE);
            System.out.println("Appena fatto!!!!!!");

            if(copiaGlob!=null && copiaGlob.size()>0) {
                copia1.clear();
                for(ImpiantoEPrezzi impiantoEPrezzi : copiaGlob){
                    copia1.add(impiantoEPrezzi);
                }
            }
            mHandler.post(new Runnable() {
                @Override
                public void run() {

                    copia.clear();
                    copia1.addAll(copiaGlob);
                    copia1 = ordinaImpianti(copia1);
                    copia.addAll(copia1);
                    if (copia.size()>0 && copia.get(0).getTipoCarburante()!=999) {
                        ImpiantoEPrezzi nuovo = new ImpiantoEPrezzi();
                        nuovo.setTipoCarburante(999);
                        nuovo.setMarca("");
                        copia.add(0, nuovo);
                    }

                    System.out.println("Elementi in copia = " + copia.size());
                    if (swipeContainer != null) {
                        swipeContainer.setRefreshing(false);
                    }
                    mAdapter.notifyDataSetChanged();
                    progress.setVisibility(View.GONE);
                    System.out.println("axxaz in updateLat6 "+prefTipoCarburante);
                    if (copia.size() < 1) {
                        nessunDistributore.setVisibility(View.VISIBLE);
                    } else {
                        nessunDistributore.setVisibility(View.GONE);
                    }
                    if (mappa != null) {
                        mettiIBenzinai(mappa, null, copia1, true);
                    }

                    if(mappa!=null) {
                        Toast.makeText(mainActivity, mainActivity.getString(R.string.wait), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            return;
        }
        copia1.clear();
        quandoFattoEle1=System.currentTimeMillis();

        inRicerca = true;
        int radius = (int) Math.round(((double) prefDistanzaMassima) / 1000.0);
        System.out.println("Questa dddistanza "+radius);

        String url = "https://api.openchargemap.io/v3/poi";

        HttpUrl.Builder builder = HttpUrl.parse(url).newBuilder();
        builder.addQueryParameter("output", "json");
        builder.addQueryParameter("latitude", ""+latitudine);
        builder.addQueryParameter("longitude", ""+longitudine);
        builder.addQueryParameter("maxresults", ""+prefQuanti);

        String link = builder.build().toString();
        Request request1 = new Request.Builder()
                .url(link)
                .build();

        Location myLocation = new Location("");
        myLocation.setLatitude(latitudine);
        myLocation.setLongitude(longitudine);
        OkHttpClient client = new OkHttpClient();
        client.newCall(request1).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                inRicerca = false;
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                inRicerca = false;
                if (!response.isSuccessful()) {
                    System.out.println("Risposta errata!!!");
                } else {
                    final String myResponse = response.body().string();
                    System.out.println("Ecco elettrico1 : "+link);
                    System.out.println("Ecco elettrico2 : "+myResponse);
                    try {
                        copia1.clear();
                        copiaGlob.clear();
                        JSONArray array = new JSONArray(myResponse);
                        for (int i = 0; i < array.length(); i++) {
                            ImpiantoEPrezzi benz = new ImpiantoEPrezzi();
                            JSONObject jsonObject3 = new JSONObject(array.get(i).toString());

                            benz.setMarca("");
                            // The operator is optional, and a missing or null entry leaves the
                            // brand empty.
                            if(jsonObject3.has("OperatorInfo") && !jsonObject3.isNull("OperatorInfo")) {
                                benz.setMarca(jsonObject3.getJSONObject("OperatorInfo").getString("Title"));
                            }
                            JSONObject jsonAdress = jsonObject3.getJSONObject("AddressInfo");
                            JSONObject jsonCountry = jsonAdress.getJSONObject("Country");
                            benz.setNome(jsonAdress.getString("Title"));
                            benz.setIndirizzo(jsonAdress.getString("AddressLine1"));
                            benz.setComune(jsonAdress.getString("Town"));
                            String postCode = jsonAdress.getString("Postcode");
                            benz.setNazione(jsonCountry.getString("Title"));

                            String latStr = jsonAdress.getString("Latitude");
                            String lonStr = jsonAdress.getString("Longitude");
                            try {
                                benz.setLatitudine(Double.parseDouble(latStr));
                                benz.setLongitudine(Double.parseDouble(lonStr));
                            } catch (NumberFormatException nfe) {
                                nfe.printStackTrace();
                                continue;
                            }

                            try {
                                // The usage type decides between the private and public charging
                                // pin in mettiIBenzinai. If it is missing, the row keeps its
                                // default.
                                benz.setTipoImpianto(jsonObject3.getInt("UsageTypeID"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Location locationNuovo = new Location("");
                            locationNuovo.setLatitude(benz.getLatitudine());
                            locationNuovo.setLongitude(benz.getLongitudine());
                            double distanza = myLocation.distanceTo(locationNuovo);
                            double bearing = myLocation.bearingTo(locationNuovo);
                            String direzione = "S";
                            if(bearing>-22.5 && bearing<22.5){
                                direzione="N";
                            }else if(bearing>-67.5 && bearing<-22.5) {
                                direzione = "NE";
                            }else if(bearing>-112.5 && bearing<-77.5) {
                                direzione = "E";
                            }else if(bearing>-157.5 && bearing<-112.5) {
                                direzione = "SE";
                            }else if(bearing>112.5 && bearing<157.5) {
                                direzione = "SW";
                            }else if(bearing>77.5 && bearing<112.5) {
                                direzione = "W";
                            }else if(bearing>22.5 && bearing<77.5) {
                                direzione = "NW";
                            }
                            benz.setDistanzaMetri((int)Math.round(distanza));
                            benz.setDirezione(direzione);

                            benz.setDataAggiornamento(0);
                            benz.setImpianto("");
                            if (!postCode.equals("")) {
                                benz.setProvincia("" + postCode);
                            } else {
                                benz.setProvincia(benz.getNazione());
                            }

                            benz.setPrezzo(0.0d);
                            benz.setIdImpianto(jsonObject3.getString("ID"));

                            JSONArray array1 = jsonObject3.getJSONArray("Connections");
                            String virgola = "";
                            for (int js = 0; js < array1.length(); js++) {
                                JSONObject jsonObject4 = new JSONObject(array1.get(js).toString());

                                JSONObject jsonObjectC = jsonObject4.getJSONObject("ConnectionType");

                                double potenza = 0.0;
                                try {
                                    // The power is optional, and a missing value is shown as 0.00
                                    // kw.
                                    if(jsonObject4.has("PowerKW") && !jsonObject4.isNull("PowerKW")) {
                                        potenza = jsonObject4.getDouble("PowerKW");
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                int quantita = jsonObject4.getInt("Quantity");
                                String tipo = jsonObjectC.getString("Title");

                                benz.setImpianto(String.format(Locale.getDefault(), "%s%s%d %s - %.2fkw", benz.getImpianto(), virgola, quantita, tipo, potenza));
                                virgola = "\n";
                            }

                            benz.setTipo("ELE");
                            benz.setPrezzo(0.0d);
                            benz.setTipoCarburante(1);
                            benz.setCarburante("");
                            benz.setDataAggiornamento(0);
                            // The details URL is built from the point's id, so a long press on any
                            // of these info windows opens a page.
                            benz.setUrl("https://openchargemap.org/site/poi/details/"+benz.getIdImpianto());

                            // The usage cost, when present, becomes the note that the info window
                            // shows as snippet.
                            if(jsonObject3.has("UsageCost") && !jsonObject3.isNull("UsageCost")) {
                                benz.setNote(jsonObject3.getString("UsageCost"));
                            }else{
                                benz.setNote("");
                            }

                            copiaGlob.add(benz);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        copia.clear();
                        copia1.addAll(copiaGlob);
                        copia1 = ordinaImpianti(copia1);
                        copia.addAll(copia1);
                        if (copia.size()>0 && copia.get(0).getTipoCarburante()!=999) {
                            ImpiantoEPrezzi nuovo = new ImpiantoEPrezzi();
                            nuovo.setTipoCarburante(999);
                            nuovo.setMarca("");
                            copia.add(0, nuovo);
                        }

                        System.out.println("Elementi in copia = " + copia.size());
                        if (swipeContainer != null) {
                            swipeContainer.setRefreshing(false);
                        }
                        mAdapter.notifyDataSetChanged();
                        progress.setVisibility(View.GONE);
                        System.out.println("axxaz in updateLat7 "+prefTipoCarburante);
                        if (copia.size() < 1) {
                            nessunDistributore.setVisibility(View.VISIBLE);
                        } else {
                            nessunDistributore.setVisibility(View.GONE);
                        }
                        if (mappa != null) {
                            mettiIBenzinai(mappa, null, copia1, true);
                        }
                    }
                });
            }
        });
    }

    private void setListenerOld(){

    }

    /**
     * Sorts in place by ascending price, breaking ties by ascending distance, and returns the same
     * list. For (1.799, 800 m), (1.799, 300 m) and (1.759, 2000 m), the order becomes 1.759/2000,
     * 1.799/300, 1.799/800.
     */
    private ArrayList<ImpiantoEPrezzi> ordinaImpianti(ArrayList<ImpiantoEPrezzi> arrayImpListe) {
        Collections.sort(arrayImpListe, new Comparator<ImpiantoEPrezzi>() {
            @Override
            public int compare(ImpiantoEPrezzi lhs, ImpiantoEPrezzi rhs) {
                if (lhs.getPrezzo() < rhs.getPrezzo()) {
                    return -1;
                }
                if (lhs.getPrezzo() > rhs.getPrezzo()) {
                    return 1;
                }
                return Integer.compare(lhs.getDistanzaMetri(), rhs.getDistanzaMetri());
            }
        });

        return arrayImpListe;
    }
}
