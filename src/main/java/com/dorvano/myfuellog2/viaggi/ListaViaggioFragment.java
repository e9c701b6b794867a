/*
 * Displays one trip of the active vehicle as a scrollable list of stages under a header map, and
 * runs the trip's actions from a bottom sheet opened by a floating button. The vehicle id and trip
 * id come from default shared preferences. prendiViaggio and rinfrescaViaggio load the stages
 * through SqlRif. conteggiaTotali then resolves a GPX file or stored tracks, attaches photo paths
 * and puts a type 9999 totals row at the top. rinfrescaMappa, onMapReady and mettiPolyline draw
 * markers and routes from that same mContentItems list, and a local broadcast or a finished editor
 * triggers a reload.
 */
package com.dorvano.myfuellog2.viaggi;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dorvano.myfuellog2.MyApplication;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.googleservices.GPSService;
import com.dorvano.myfuellog2.gpx.GPXParser;
import com.dorvano.myfuellog2.gpx.domain.Gpx;
import com.dorvano.myfuellog2.gpx.domain.Track;
import com.dorvano.myfuellog2.gpx.domain.TrackPoint;
import com.dorvano.myfuellog2.gpx.domain.TrackSegment;
import com.dorvano.myfuellog2.holders.ViaggioSheetHolder;
import com.dorvano.myfuellog2.oggetti.TappaViaggio;
import com.dorvano.myfuellog2.oggetti.ViaggioSheet;
import com.dorvano.myfuellog2.photos.Image;
import com.dorvano.myfuellog2.rifornimenti.DialogRifornimento;
import com.dorvano.myfuellog2.rifornimenti.DialogRifornimento.DialogRifornimentoListener;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.tabdb.DbManutenzione;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.dorvano.myfuellog2.tabdb.DbRif;
import com.dorvano.myfuellog2.tabdb.DbTipoSpesa;
import com.dorvano.myfuellog2.tabdb.DbTrack;
import com.dorvano.myfuellog2.tabdb.SqlManutenzione;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;
import com.dorvano.myfuellog2.tabdb.SqlRif;
import com.dorvano.myfuellog2.tabdb.SqlTipoSpesa;
import com.dorvano.myfuellog2.tabdb.SqlTrack;
import com.dorvano.myfuellog2.util.BitmapUtil;
import com.dorvano.myfuellog2.util.Constants;
import com.dorvano.myfuellog2.util.DistributoreAdapter;
import com.dorvano.myfuellog2.util.ExcelViaggio;
import com.dorvano.myfuellog2.util.MyImagePicker;
import com.dorvano.myfuellog2.util.MyViewPagerAdapter;
import com.dorvano.myfuellog2.util.PdfRimborsoKm;
import com.dorvano.myfuellog2.util.PdfViaggio;
import com.dorvano.myfuellog2.util.RecyclerItemClickImageListener;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Implements four callbacks: the View click listener, whose switch has only a default branch; the
 * sheet item listener, which collapses the in-layout bottom sheet; the map-ready callback for the
 * full-screen dialog map; and the refuel dialog listener, which reloads after an edit.
 */
public class ListaViaggioFragment extends Fragment implements OnClickListener, ViaggioSheetHolder.ItemListener, OnMapReadyCallback ,DialogRifornimentoListener{
	//altro
 	private DateFormat df;
	/**
	 * Active vehicle id, read again from the 'veicoloAttivo' preference on every load and used for
	 * trip queries, exports and the GPS track check on removal.
	 */
	private String udid;
 	private File file;
	/**
	 * Trip id from the 'viaggioVisione' preference. It is also the id of the trip's own DbRif row,
	 * which generaSpesaRimborso loads and rewrites and which removal deletes.
	 */
	private String idViaggio;
	private int quanteVolte;

	//interfaccia
	private SharedPreferences variePreferenze;
	/**
	 * Static, so one faiToast message at a time is visible across instances: each new toast
	 * cancels the one still held here.
	 */
	private static Toast address;
	private Context context;
	private ActionBar actionBar;
    private Handler mHandler;
	private Paint mPaint = new Paint();

	/**
	 * Row behind the last tapped stage. A null value makes onMapReady draw the whole trip instead
	 * of a single point, and onActivityResult uses its tab id to name a picked photo.
	 */
	private DbRif currentRif;
	private TappaViaggio currentTappa;
    private String myIndirizzo, myStazione, myIndirizzoStazione;
    private boolean riempiEdStazione;
    private String uriFoto;

	//menu
    private static final int UPDATE_ADDRESS =1;
    private static final int UPDATE_LATLNG  =2;
    private static final int UPDATE_STAZIONE=3;
	private static final int PICK_IMAGE_ID  =234;
	private double newLatitudine, newLongitudine;
	/**
	 * Set by onMapReady to 2 when the selected row's type is above 99 and to 1 otherwise; mHandler
	 * shows address toasts only while it is 2.
	 */
	private int cheIndirizzoVedere=0;
	private static final int REQUEST_WRITE_STORAGE = 112 ;
    private RecyclerView mRecyclerView;
	private int selectedPosition=0;
	private RecyclerView.Adapter mAdapter;
    private ImageView header;

    /**
     * Behaviour of the in-layout bottom sheet. onViewCreated hides it with zero peek height, the
     * fab expands it, and showBottomSheetDialog and onItemClick collapse it again.
     */
    BottomSheetBehavior behavior;
    private BottomSheetDialog mBottomSheetDialog;

	/**
	 * Request code for every InserisciTappa launch. onActivityResult either closes the activity on
	 * a 'CANCELLATO' result or reloads the trip.
	 */
	private static final int INSERISCI_TAPPA = 12346;
	private DbMezzo dbMezzo;

	/**
	 * Rows shown by the adapter; index 0 holds the type 9999 totals row once conteggiaTotali has
	 * run. rinfrescaViaggio refills this list in place because the adapter holds the reference,
	 * while prendiViaggio assigns a new list before the adapter is built.
	 */
	private List<TappaViaggio> mContentItems = new ArrayList<>();
	/**
	 * Passed to getViaggio and to the PDF and Excel exporters. The expenses sheet item flips it
	 * and reloads.
	 */
	boolean includiSpese=false;
    private MyViewPagerAdapter myViewPagerAdapter;
    private ViewPager viewPager;
    private SupportMapFragment mapFragment;
    private ArrayList<Image> images;
    private Marker otherMarker;
    private Marker originalMarker;
    private MapView mapView;
    /**
     * When either this or leTracce is non-null, both maps draw routes through mettiPolyline; in
     * that method a parsed GPX takes precedence over stored tracks.
     */
    private Gpx parsedGpx;
    private HorizontalBarChart mChart;
    /**
     * Per-segment route lengths in metres, rebuilt by each mettiPolyline call and read by
     * riempiChart.
     */
    private ArrayList<Float> leDistanze;
	private TextView misura1;
	private TextView misura2;
    private DistributoreAdapter adapterDist;
    private ArrayList<DbTrack> leTracce;

    /**
     * Maps a stage id to one or more absolute photo paths joined by tab characters. prendiFotoDaHd
     * builds it lazily, and setting it to null forces a rescan after a new photo is saved.
     */
    private HashMap<String,String> leFoto;

	/**
	 * Codes carried by each ViaggioSheet item so the sheet click handler can tell the actions
	 * apart. The order the items appear in is set by createItems, not by these values.
	 */
	private static final int SHEET_VIEW_MAP = 1;
	private static final int SHEET_PRINT = 2;
	private static final int SHEET_EXPORT_EXCEL = 3;
	private static final int SHEET_ADD_STOP = 4;
	private static final int SHEET_TRAVEL_MAPS = 12;
	private static final int SHEET_PRINT_RIMBORSO = 13;
	private static final int SHEET_VIEW_GPX = 14;
	private static final int SHEET_TRAVEL_EXPENSES = 10;
	private static final int SHEET_TRAVEL_END = 5;
	private static final int SHEET_TRAVEL_REMOVE = 888;
	private int coloreTestoRifai;
	private int categoriaScelta=0;
	private String daId, daFunzione;
	private SwitchCompat switch_rimborso;
	private EditText rimborsoKm, costoKm;
	private MaterialDialog dialogEdit;
	private MaterialDialog dialogFoto;
	/**
	 * Registered in onCreate and unregistered in onDestroy on the app-wide LocalBroadcastManager.
	 * It reloads the rows only when the TIPO extra is 'RINFRESCA_SOSTE'. Other TIPO values on the
	 * same action, such as the 'RINFRESCA_VIAGGIO' this fragment sends when a trip is removed, are
	 * ignored here.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context2, Intent intent) {

			if(intent.getStringExtra("com.dorvano.myfuellog2.broadcast.TIPO").equals("RINFRESCA_SOSTE")){
				rinfrescaViaggio();
			}
		}
	};


	/**
	 * Cancels the toast still referenced in the static field before showing the new one, so rapid
	 * calls replace messages instead of queueing them.
	 */
	private void faiToast(String cosa,int quanto) {
		if (address != null){
			address.cancel();
		}
		address = Toast.makeText(getActivity(), cosa, quanto);address.show();
	}

	/**
	 * Absolute path under the app's external 'tracks' folder. conteggiaTotali and createItems
	 * rebuild it from the last row whose JSON 'varie' has a 'file_gpx' key. It is empty when no
	 * row has one.
	 */
	private String fileGpx;
	/**
	 * Sum of the JSON 'distance' values of travel stages (type 102, sub-type 1). When positive it
	 * replaces odometer units in the reimbursement maths.
	 */
	private int totaleSpostamentoMetri=0;

	/**
	 * Called by DialogRifornimento after an edit. It reloads the rows, redraws the header map,
	 * then has SqlMezzo update the vehicle's trip odometer. Both arguments are ignored.
	 */
	@Override
	public void onFinishRifornimentoDialog(String udidRif, int cosa) {
		rinfrescaViaggio();
		rinfrescaMappa();
		SqlMezzo dbMezzi=new SqlMezzo(true);
		dbMezzi.aggiornaOdoViaggio(dbMezzo);
	}

    /**
     * Creates the fragment without arguments. daId and daFunzione are read from arguments in
     * onViewCreated only when arguments are present.
     */
    public static ListaViaggioFragment newInstance() {
        ListaViaggioFragment fragment = new ListaViaggioFragment();
        return fragment;
    }

    /**
     * Wires views and listeners, then loads in a fixed order. prendiViaggio fills mContentItems
     * and dbMezzo, rinfrescaMappa draws from them, and only then is the adapter built on that
     * list, which later reloads refill in place.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        header = (ImageView) view.findViewById(R.id.header);
        mapView = (MapView) view.findViewById(R.id.headerMap);


        FloatingActionButton fab = view.findViewById(R.id.fab_action);
        fab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Expands the in-layout sheet just before showBottomSheetDialog. That method finds
                // it expanded and collapses it back to zero peek height before showing the dialog
                // sheet.
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                showBottomSheetDialog();
            }
        });
        FloatingActionButton fabR = (FloatingActionButton) view.findViewById(R.id.fab_reimbourse);
        fabR.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                visualizzaRimborso();
            }
        });

        View bottomSheet = view.findViewById(R.id.bottom_sheet);
        behavior = BottomSheetBehavior.from(bottomSheet);

        // Zero peek height together with a hideable sheet keeps the in-layout sheet out of sight
        // until the fab is used.
        behavior.setPeekHeight(0);
        behavior.setHideable(true);

        behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View view, int newState) {
            }

            @Override
            public void onSlide(View view, float v) {
            }
        });

        // Clicks are routed by which child view RecyclerItemClickImageListener reports: map views
        // first, then the photo view, other images, and finally the row itself.
        mRecyclerView.addOnItemTouchListener(new RecyclerItemClickImageListener(getActivity(), mRecyclerView, new RecyclerItemClickImageListener.OnItemClickListener() {
            @Override
            public void onItemClick(final View view, int position) {
                currentTappa = mContentItems.get(position);
                System.out.println("aaxxaa------------------------AAA "+currentTappa.getTipoTappa());
                // The totals row has no editor behind it, so taps on it are ignored.
                if (currentTappa.getTipoTappa() == 9999) return;
                // A map tapped on a travel stage (type 102, sub-type 1) opens driving directions
                // between its two points. Taps on the maps of other stages do nothing.
                if ((view instanceof MapView) && (currentTappa.getTipoTappa() == 102) && (currentTappa.getSottoTipo() == 1)) { // è su viaggio
                    visualizzaMappaTappa(currentTappa);
                    System.out.println("aaxxaa dudu mapView su viaggio");
                    return;
                } else if (view instanceof MapView) {
                    System.out.println("aaxxaa dudu mapView su sosta");
                    return;
                }

                // Tapping the photo opens the slider at its first image, after
                // TabAdapter.attendi1secondo is called on the tapped view.
                if (view instanceof ImageView && (view.getId() == R.id.immagine)) {

                    TabAdapter.getInstance().attendi1secondo(view);
                    int ciSono = 0;
                    visualizzaFoto(currentTappa.getId(), ciSono);
                    return;
                }else if(view instanceof ImageView ){
                    return;
                }
                if (!(view instanceof MapView)) {
                    // Types above 99 open InserisciTappa. For the trip start (101) the stage's own
                    // id is the trip id; for other stages getIdViaggio supplies it. Lower types
                    // open in DialogRifornimento as a child fragment, except type 120, which opens
                    // nothing here.
                    if (currentTappa.getTipoTappa() > 99) {
                        if (isAdded()) {
                            Intent i = new Intent(getActivity(), InserisciTappa.class);
                            i.putExtra("ID_TAPPA", currentTappa.getId());
                            System.out.println("Tappa cliccato " + currentTappa.getTipoTappa() +" "+currentTappa.getNome());
                            if (currentTappa.getTipoTappa() == 101) {//inizio
                                i.putExtra("ID_VIAGGIO", currentTappa.getId());
                            } else {
                                i.putExtra("ID_VIAGGIO", currentTappa.getIdViaggio());
                            }
                            i.putExtra("TIPO_TAPPA", currentTappa.getTipoTappa());
                            startActivityForResult(i, INSERISCI_TAPPA);
                        }
                    } else {
                        if (currentTappa.getTipoTappa() == 120) return;
                        // The row is loaded so the dialog can get its tab id. currentRif stays set
                        // for later map and photo actions.
                        currentRif = new SqlRif().getRif(currentTappa.getId());

                        final FragmentManager fm = getChildFragmentManager();
                        DialogRifornimento editNameDialogFragment = DialogRifornimento.newInstance(currentRif.getTabId(), null);
                        editNameDialogFragment.setStyle(0, R.style.Dialog_FullScreen);

                        editNameDialogFragment.show(fm, "fragment_rifornimento");
                    }
                }

            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));

        // Must run before the adapter is created below, because it replaces the mContentItems
        // reference.
        prendiViaggio();
        if (getArguments() != null) {
            daId = getArguments().getString("cheId");
            daFunzione = getArguments().getString("cheFunzione");
        }

        rinfrescaMappa();

        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setHasFixedSize(true);


        // The adapter keeps this list reference, which is why rinfrescaViaggio refills
        // mContentItems instead of assigning a new list.
        mAdapter = new ViaggioRecyclerViewAdapter(mContentItems, dbMezzo);
        mAdapter.setHasStableIds(true);
        mRecyclerView.setAdapter(mAdapter);

        initSwipe();



    }

	/**
	 * Builds a Maps directions URL by car from the stage's start point (getLatitudine,
	 * getLongitudine) to its end point (getaLatitudine, getaLongitudine). For example, start
	 * 45.1,9.2 and end 45.4,9.5 give destination=45.4,9.5&origin=45.1,9.2&travelmode=driving. The
	 * Maps app is tried first, then any handler of the URL, and a toast is shown if nothing can
	 * open it.
	 */
	private void visualizzaMappaTappa(TappaViaggio tappaViaggio) {
        String mapString="https://www.google.com/maps/dir/?api=1&destination="+tappaViaggio.getaLatitudine()+","+tappaViaggio.getaLongitudine();
        String mapInizio="&origin=";

        String mapTravel = "&travelmode=driving";
        mapString += mapInizio+tappaViaggio.getLatitudine()+","+tappaViaggio.getLongitudine();
        mapString += mapTravel;

        System.out.println("Che uri = "+mapString);
        Uri gmmIntentUri = Uri.parse(mapString);

        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        mapIntent.setPackage("com.google.android.apps.maps");
        try {

            startActivity(mapIntent);

        } catch (ActivityNotFoundException ex) {

            try {
                Intent unrestrictedIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                startActivity(unrestrictedIntent);

            } catch (ActivityNotFoundException innerEx) {
                Toast.makeText(getActivity(), "Please install a maps application", Toast.LENGTH_LONG).show();
            }

        }
    }


    /**
     * Opens the trip cost dialog and prefills it from the trip start row. On accept it passes the
     * entered values to generaSpesaRimborso and reloads the list.
     */
    private void visualizzaRimborso() {

        final MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .title(context.getString(R.string.trip_cost))
                .customView(R.layout.alert_viaggio_rimborso, false)
                .cancelable(true)
                .autoDismiss(true)
                .maxIconSize(R.dimen.icon_size)
                .iconRes(R.drawable.money)
                .build();


        View view = dialog.getCustomView();
        switch_rimborso = (SwitchCompat) view.findViewById(R.id.rimborso);
        rimborsoKm= (EditText) view.findViewById(R.id.mileage_reimboursement);
        rimborsoKm.setSelectAllOnFocus(true);
        costoKm= (EditText)view.findViewById(R.id.costo_chilometrico);
        costoKm.setSelectAllOnFocus(true);
        misura1= (TextView) view.findViewById(R.id.misura_1);
        misura2= (TextView) view.findViewById(R.id.misura_2);
		costoKm.setSelected(false);

        TextView dato1= (TextView) view.findViewById(R.id.dato_1);

        dato1.setText(context.getString(R.string.mileage_cost,TabAdapter.getInstance().getStrChilometri(dbMezzo)));

        // Uses the last type 101 row found. If there is none, the fields are filled from an empty
        // TappaViaggio.
        if (mContentItems.size()>0) {

         	TappaViaggio tappaViaggio=new TappaViaggio();
			Iterator iterator = mContentItems.iterator();
			while (iterator.hasNext()) {
				TappaViaggio appoggio = (TappaViaggio) iterator.next();
				System.out.println("TipoTappa "+appoggio.getTipoTappa());
				if (appoggio.getTipoTappa() == 101) {
					tappaViaggio=appoggio;

				}
			}

            System.out.println("tctctc tappaViaggio " + tappaViaggio.getId() + " " + tappaViaggio.getRimborsoKm() + " " + tappaViaggio.getConRimborsoKm() + " " + tappaViaggio.getPrezzoKmFissato());
            if (tappaViaggio.getConRimborsoKm()>0){
                switch_rimborso.setChecked(true);
                if (tappaViaggio.getRimborsoKm()>0.0d){
                    rimborsoKm.setText(""+tappaViaggio.getRimborsoKm());
                }
            }else{
                switch_rimborso.setChecked(false);
            }
            // A fixed cost per km stored on the trip wins. Otherwise the vehicle's last cost per
            // km is shown with four decimals in US format, so the decimal point is a dot that
            // Double.parseDouble accepts on save; for example 0.12345 shows as 0.1235.
            if (tappaViaggio.getPrezzoKmFissato() > 0.0d){
                costoKm.setText(""+tappaViaggio.getPrezzoKmFissato());
            }else{
                costoKm.setText(String.format(Locale.US,"%.4f",dbMezzo.getUltimoPrezzoAlKm()));
            }
        }
        // When no positive rate came from the trip, the field falls back to the price of the
        // expense type whose icon is 'mileage_repayment.png', if that type exists and its price is
        // non-zero.
        if (rimborsoKm.getText().toString().equals("")){
            SqlTipoSpesa dbTipiSpese=new SqlTipoSpesa();
            DbTipoSpesa tipOrimborso=dbTipiSpese.getTipoSpesa(udid, "mileage_repayment.png");
            if (tipOrimborso != null && tipOrimborso.getPrezzo() != 0) {
                rimborsoKm.setText(""+tipOrimborso.getPrezzo());
            }
        }


        Button bSalva = (Button) view.findViewById(R.id.bottone_accept);
        bSalva.setOnClickListener(new OnClickListener(){


            @Override
            public void onClick(final View view) {
                // The cost per km must parse even when reimbursement is off. A bad value sets an
                // error on the field and leaves the dialog open.
                Double aDouble=0.0d;
                try{
                    aDouble = Double.parseDouble(costoKm.getText().toString());

                }catch (NumberFormatException e){
                    e.printStackTrace();
                    costoKm.setError("Errore costoKm");
                    return;
                }
                final double ciKo = aDouble;
                // With the switch off, the reimbursement is cleared but the cost per km is still
                // stored. With it on, the rate per km must parse as well.
                if (!switch_rimborso.isChecked()){
                    generaSpesaRimborso(true,0.0,ciKo );
                    rinfrescaViaggio();
                }else {
                    final double ciRimborsoKm;
                    try{
                        ciRimborsoKm =  Double.parseDouble(rimborsoKm.getText().toString());

                    }catch (NumberFormatException e){
                        e.printStackTrace();
                        rimborsoKm.setError("Errore rimborsoKm");
                        return;
                    }
                    generaSpesaRimborso(false,ciRimborsoKm,ciKo );
                    rinfrescaViaggio();
                }

                dialog.dismiss();
            }

        });

        misura1.setText(String.format("%s / %s", TabAdapter.getInstance().getSimboloCurrency(),TabAdapter.getInstance().getStrChilometri(dbMezzo)));
        misura2.setText(String.format("%s / %s", TabAdapter.getInstance().getSimboloCurrency(),TabAdapter.getInstance().getStrChilometri(dbMezzo)));
        dialog.show();


    }

    /**
     * Stores the cost per km and the reimbursement rate on the trip's DbRif row (id idViaggio).
     * For a finished trip with reimbursement on, it also writes a negative maintenance expense
     * equal to distance times rate. The in-memory start row is updated too, but both callers
     * reload from the database right after.
     */
    private void generaSpesaRimborso(boolean azzeraRimborso, double rimborsoKmright, double costoPerKmRight) {

		TappaViaggio tappaViaggio=new TappaViaggio();
		TappaViaggio cheRif=new TappaViaggio();
		boolean isFinito=false;
		// One pass finds whether an end row (103) exists, the trip start row (101), and the totals
		// row (9999) that conteggiaTotali placed at index 0.
		Iterator iterator = mContentItems.iterator();
		while (iterator.hasNext()) {
			TappaViaggio appoggio = (TappaViaggio) iterator.next();
			System.out.println("TipoTappa "+appoggio.getTipoTappa());
			if (appoggio.getTipoTappa() == 103) { // fine viaggio
				isFinito=true;
			}
			if (appoggio.getTipoTappa() == 101) { // su inizio viaggio
				tappaViaggio=appoggio;
			}
			if (appoggio.getTipoTappa() == 9999){ // riepilogo totali
				cheRif = appoggio;
			}
		}
    	// Without a start row there is nothing to attach the values to, so nothing is stored.
    	if (tappaViaggio.getId() == null) return;
        System.out.println("tctctc con reg "+costoPerKmRight);
		// Turning reimbursement off also deletes the maintenance entry linked to the trip id,
		// which removes a reimbursement expense written earlier.
		if  (azzeraRimborso){ // togli tutto
			tappaViaggio.setPrezzoKmFissato(costoPerKmRight);
			tappaViaggio.setRimborsoKm(0.0d);
			tappaViaggio.setConRimborsoKm(0);
			SqlRif db = new SqlRif(true);
			DbRif rif = db.getRif(idViaggio);
			rif.setRimborsoChilometrico(0.0d);
			rif.setImportoChilometrico(costoPerKmRight);
			db.registraRifornimento(rif);
			SqlManutenzione dbManute= new SqlManutenzione(true);
			dbManute.deleteManutenzione(idViaggio,0); //cancella manutenzione collegato
		}else {
			tappaViaggio.setPrezzoKmFissato(costoPerKmRight);
			tappaViaggio.setRimborsoKm(rimborsoKmright);
			tappaViaggio.setConRimborsoKm(1);
			SqlRif db = new SqlRif(true);
			DbRif rif = db.getRif(idViaggio);
			rif.setRimborsoChilometrico(rimborsoKmright);
			rif.setImportoChilometrico(costoPerKmRight);
			db.registraRifornimento(rif);
			// The expense is written only once an end row exists, since its amount depends on the
			// trip's final distance.
			if (isFinito) {
				DbManutenzione manutenzione = new DbManutenzione();

				manutenzione.setTabId(idViaggio);
				manutenzione.setOdo(0);
				// GPS metres win over odometer units. With 12,500 m and a rate of 0.3, the price
				// is -(12500 * 0.3 / 1000) = -3.75; without metres, 40 units at 0.3 give -12.0.
				if (cheRif.getTotaleMetri() > 0) {
					manutenzione.setPrezzo(0.0 - (((double) cheRif.getTotaleMetri() * rimborsoKmright) / 1000.0));
				} else {
					manutenzione.setPrezzo(0.0 - (((double) cheRif.getTotaleKm() * rimborsoKmright)));
				}
				manutenzione.setQuantita(rimborsoKmright);
				// The shared currency formatter is cloned before its fraction digits are changed,
				// so the instance held by TabAdapter keeps its settings.
				NumberFormat formatter = (NumberFormat) TabAdapter.getInstance().getCurrencyFormatter().clone();
				formatter.setMaximumFractionDigits(4);
				formatter.setMinimumFractionDigits(0);
				// The note reads as rate * distance, then the distance unit, = amount, with metres
				// divided by 1000 when GPS metres exist.
				manutenzione.setNote(formatter.format(rimborsoKmright)+" * "+(cheRif.getTotaleMetri() > 0 ? String.valueOf(cheRif.getTotaleMetri() / 1000.0) : String.valueOf(cheRif.getTotaleKm()))+""+TabAdapter.getInstance().getStrChilometri(dbMezzo)+" = "+TabAdapter.getInstance().getCurrencyFormatter().format(manutenzione.getPrezzo()));
				manutenzione.setRicambio("");
				manutenzione.setLatitudine(0.0);
				manutenzione.setLongitudine(0.0);
				manutenzione.setIndirizzo("");
				manutenzione.setPlaceId("");
				manutenzione.setIcona("mileage_repayment.png");
				// Dated with the end date of the totals row, which conteggiaTotali takes from the
				// last row in the list.
				manutenzione.setDataManutenzione(cheRif.getDataFineTappa());
				manutenzione.setIntervento("");
				manutenzione.setMezzoId(udid);
				manutenzione.setOfficina("");
				manutenzione.setViaggio("");
				// Uses the same exclusion value that the thumb-down swipe writes on maintenance
				// rows.
				manutenzione.setEsclusoDaViaggio(2);
				SqlManutenzione dbManute = new SqlManutenzione(true);
				dbManute.registraManutenzione(manutenzione,true);
			}
		}




	}


	/**
	 * Builds the action list for the bottom sheet dialog. Fixed items come first, followed by
	 * conditional ones: share GPX only when the file exists, trip end only while no type 103 row
	 * exists, an expenses toggle whose label follows includiSpese, and send-to-navigator only with
	 * at least two distinct points. As a side effect it recomputes fileGpx and
	 * totaleSpostamentoMetri the same way conteggiaTotali does.
	 */
	public List<com.dorvano.myfuellog2.oggetti.ViaggioSheet> createItems() {

        List<com.dorvano.myfuellog2.oggetti.ViaggioSheet> items = new ArrayList<>();
        items.add(new com.dorvano.myfuellog2.oggetti.ViaggioSheet(R.drawable.ic_map_deep_orange_600_36dp, getActivity().getString(R.string.view_map), SHEET_VIEW_MAP));
        items.add(new com.dorvano.myfuellog2.oggetti.ViaggioSheet(R.drawable.ic_print_green_600_36dp, getActivity().getString(R.string.print), SHEET_PRINT));
        items.add(new com.dorvano.myfuellog2.oggetti.ViaggioSheet(R.drawable.ic_share_light_blue_600_36dp, getActivity().getString(R.string.export_excel), SHEET_EXPORT_EXCEL));
        items.add(new com.dorvano.myfuellog2.oggetti.ViaggioSheet( R.drawable.ic_flag_blue_800_36dp, getActivity().getString(R.string.add_stop),SHEET_ADD_STOP));

		fileGpx="";
		totaleSpostamentoMetri=0;
		boolean isFinito = false;
		for (TappaViaggio tappaViaggio :mContentItems){
			if (tappaViaggio.getTipoTappa() == 103){ // fine viaggio
				isFinito = true;
			}
			// Rows without JSON extras are skipped. Malformed JSON is only logged, so one bad row
			// does not stop the scan.
			if (tappaViaggio.getVarie() == null || tappaViaggio.getVarie().equals("")){
				continue;
			}
			try {
				JSONObject varie = new JSONObject(tappaViaggio.getVarie());
				if (varie.has("file_gpx")){
					fileGpx = varie.getString("file_gpx");
					System.out.println("Questo il file GPX: "+fileGpx );
					// Only the file name is kept and re-rooted under the app's external 'tracks'
					// folder, whatever directory was stored. For example, '/a/b/trip.gpx' becomes
					// '<external files>/tracks/trip.gpx'.
					if (fileGpx.contains(File.separator)){
						fileGpx = fileGpx.substring(fileGpx.lastIndexOf(File.separator)+1);
					}
					fileGpx = context.getExternalFilesDir(null)+File.separator+"tracks"+File.separator+fileGpx;
					System.out.println("Questo il file GPX OK : "+fileGpx );

				}
				if ((tappaViaggio.getTipoTappa() == 102) && (tappaViaggio.getSottoTipo() == 1)){
					if (varie.has("distance")) {
						totaleSpostamentoMetri += varie.getInt("distance");
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		System.out.println("Questo odo rif totaledistanza metri = "+totaleSpostamentoMetri);
		// se è presente il nome del file gpx visualizza il pulsante
		if ((!fileGpx.equals("")) && new File(fileGpx).exists()){
			items.add(new com.dorvano.myfuellog2.oggetti.ViaggioSheet( R.drawable.ic_near_me_green_600_24dp, getActivity().getString(R.string.share_gpx),SHEET_VIEW_GPX));
		}
		if (!isFinito) items.add(new com.dorvano.myfuellog2.oggetti.ViaggioSheet(R.drawable.ic_flag_red_600_36dp, getActivity().getString(R.string.trip_end), SHEET_TRAVEL_END));
		if (includiSpese) {
			items.add(new com.dorvano.myfuellog2.oggetti.ViaggioSheet(R.drawable.ic_attach_money_green_600_36dp, getActivity().getString(R.string.no_expenses), SHEET_TRAVEL_EXPENSES));
		}else{
			items.add(new com.dorvano.myfuellog2.oggetti.ViaggioSheet(R.drawable.ic_attach_money_green_600_36dp, getActivity().getString(R.string.include_expenses), SHEET_TRAVEL_EXPENSES));
		}
		
		// Counts points at least 50 m from the previously counted point, skipping rows with zero
		// latitude. The first point is compared with a Location left at 0,0. The navigator action
		// needs at least two counted points.
		int count = 0 ;
		Location myInizio=new Location("");
		Location precedente=new Location("");
		for (TappaViaggio tappaViaggio :mContentItems){
			if (tappaViaggio.getLatitudine() == 0){
				continue;
        	}
			myInizio=new Location("");
			myInizio.setLatitude(tappaViaggio.getLatitudine());
			myInizio.setLongitude(tappaViaggio.getLongitudine());
			float distanza = myInizio.distanceTo(precedente);
			if (distanza < 50) continue;
			precedente.setLatitude(tappaViaggio.getLatitudine());
			precedente.setLongitude(tappaViaggio.getLongitudine());
			count++;
		}
		if (count >1) items.add(new com.dorvano.myfuellog2.oggetti.ViaggioSheet(R.drawable.ic_directions_deep_orange_600_36dp, getActivity().getString(R.string.send_to_navigator), SHEET_TRAVEL_MAPS));
		items.add(new com.dorvano.myfuellog2.oggetti.ViaggioSheet(R.drawable.ic_cash_refund_black_36dp, getActivity().getString(R.string.print_mileage_reimbursement), SHEET_PRINT_RIMBORSO));
		// An item with code 999 and empty text. No branch of the click handler matches 999, so
		// tapping it only dismisses the sheet.
		items.add(new com.dorvano.myfuellog2.oggetti.ViaggioSheet(R.drawable.ic_flag_red_600_36dp,"",999));
		items.add(new com.dorvano.myfuellog2.oggetti.ViaggioSheet(R.drawable.ic_close_black_36dp, getActivity().getString(R.string.remove_travel), SHEET_TRAVEL_REMOVE));


        return items;
    }


    /**
     * Handles only the storage write request. A denial or an empty result shows a toast, and
     * nothing is retried.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode){
            case REQUEST_WRITE_STORAGE:{
                if (!(grantResults.length > 0&& grantResults[0] == PackageManager.PERMISSION_GRANTED)){
                    Toast.makeText(getActivity(),getString(R.string.no_write_permission) , Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private void chiedePermessi() {
    }


    /**
     * Collapses the in-layout sheet, then shows a BottomSheetDialog whose list comes from
     * createItems. Each tap runs the matching action and dismisses the dialog. The one exception
     * is the reimbursement PDF branch, which returns early and leaves the dialog open when no
     * reimbursement is set.
     */
    private void showBottomSheetDialog() {
        chiedePermessi();
        if (behavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            behavior.setPeekHeight(0);
        }
        mBottomSheetDialog = new BottomSheetDialog(getActivity());

        View sheetView = getActivity().getLayoutInflater().inflate(R.layout.sheet, null);
        RecyclerView mRecyclerView = (RecyclerView) sheetView.findViewById(R.id.recyclerView);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The sheet rows carry their own listener; the fragment's onItemClick is not used for
        // them.
        mRecyclerView.setAdapter(new ViaggioSheetHolder(createItems(), new ViaggioSheetHolder.ItemListener() {
            @Override
            public void onItemClick(com.dorvano.myfuellog2.oggetti.ViaggioSheet item) {
                if (item.getNumero() == SHEET_VIEW_MAP){
                    visualizzaMappa(null, 0);
                }
                if (item.getNumero() == SHEET_PRINT){
                    final PdfViaggio stampaPDF=new PdfViaggio();
                    stampaPDF.preparaPDF(ListaViaggioFragment.this.getContext(), udid, idViaggio, includiSpese);
                }

                if (item.getNumero() == SHEET_PRINT_RIMBORSO){
                    // The PDF is produced only when a trip start row has reimbursement switched
                    // on. Otherwise a dark toast reports that there is none.
                    Boolean contiRimborso = false; // per verificare se serve fare il PDF
                    Iterator iterator = mContentItems.iterator();
                    while (iterator.hasNext()) {
                        TappaViaggio appoggio = (TappaViaggio) iterator.next();
                        if (appoggio.getTipoTappa() != 101) continue;
                        if (appoggio.getConRimborsoKm()>0){
                            contiRimborso=true;
                            break;
                        }
                    }

                    if (contiRimborso) {
                        final PdfRimborsoKm stampaPDF = new PdfRimborsoKm();
                        stampaPDF.preparaPDF(ListaViaggioFragment.this.getContext(), udid, idViaggio,0L,0L,0,0);
                    }else{
                        TabAdapter.customToast(context,getResources().getString(R.string.no_reimbursement),-1,Color.DKGRAY, 0 );
                        return;
                    }
                }

                if (item.getNumero() == SHEET_EXPORT_EXCEL){
                    final ExcelViaggio creaExcel=new ExcelViaggio();
					creaExcel.preparaEXCEL(ListaViaggioFragment.this.getContext(), udid, idViaggio, includiSpese);
                }

				// Removal first checks whether the latest track row belongs to this trip. If it
				// does, GPSService.nonAccettareLocations is set, the vehicle's tracks are deleted
				// and the service is stopped. Then the trip rows are deleted, the vehicle's
				// current trip becomes '0' on success, its odometer is refreshed, the activity is
				// closed and a 'RINFRESCA_VIAGGIO' local broadcast is sent.
				if (item.getNumero() == SHEET_TRAVEL_REMOVE){
					SqlTrack sqlTrack = new SqlTrack();
					DbTrack track = sqlTrack.getUltimaTrack(udid);
					if ((track != null) && (track.getIdViaggio() != null) && (track.getIdViaggio().equals(idViaggio))){
						GPSService.nonAccettareLocations = true;
						sqlTrack.deleteTracks(udid);
						getActivity().stopService(new Intent(getActivity(), GPSService.class));
					}
					if (new SqlRif(true).eliminaViaggio(idViaggio)){
						dbMezzo.setViaggioAttuale("0");
					};
					SqlMezzo db = new SqlMezzo(true);
					db.aggiornaOdoViaggio(dbMezzo);
					((ViaggioDettaglioActivity) getActivity()).termina();
					Intent i = new Intent();
					i.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
					i.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "RINFRESCA_VIAGGIO");
					LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext());
					broadcastManager.sendBroadcast(i);
				}
                // Shares the GPX through the app's FileProvider authority with MIME type
                // application/gpx+xml. A missing file does nothing, and chooser failures are only
                // logged.
                if (item.getNumero() == SHEET_VIEW_GPX){
                    if (fileGpx != null && !fileGpx.equals("")) {
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        File requestFile = new File(fileGpx);

                        if (requestFile.exists()) {
                            Uri sendUri = FileProvider.getUriForFile(context, "com.dorvano.myfuellog2.fileprovider", requestFile);
                            sendIntent.setType("application/gpx+xml");
                            sendIntent.putExtra(Intent.EXTRA_STREAM, sendUri);
                            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Sharing File...");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, "Sharing File...");
                            try {
                                startActivity(Intent.createChooser(sendIntent, "Share File"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                }
                // Both items open InserisciTappa for a new type 102 stage of this trip.
                // RICHIESTO_TERMINE is 1 for trip end and 0 for a plain stop.
                if ((item.getNumero() == SHEET_ADD_STOP) || (item.getNumero() == SHEET_TRAVEL_END)){
                    Intent i = new Intent(getActivity(), InserisciTappa.class);
					i.putExtra("ID_VIAGGIO", idViaggio);
                    i.putExtra("TIPO_TAPPA", 102);
					if (item.getNumero() == SHEET_ADD_STOP){
						i.putExtra("RICHIESTO_TERMINE", 0);
					}else{
						i.putExtra("RICHIESTO_TERMINE", 1);
					}
                    startActivityForResult(i, INSERISCI_TAPPA);
                }
                if (item.getNumero() == SHEET_TRAVEL_MAPS){

					// Collects distinct stop coordinates for a directions URL. The first row is
					// skipped because it is the totals row, and rows with zero latitude or within
					// 50 m of the last kept point are dropped.
					ArrayList<Location> coordinate = new ArrayList<>();
                    Location porto=new Location("");
                    Location entrata=new Location("");
                    boolean skip = true;
                    int quanti = 0;
					Location precedente=new Location("");
					Iterator iterator = mContentItems.iterator();
                    while (iterator.hasNext()) {
                        TappaViaggio tappaViaggio = (TappaViaggio) iterator.next();
                        if (skip) {
                            skip = false;
                            continue;
                        }
                        if (tappaViaggio.getLatitudine() == 0){
                            continue;
                        }
                        Location sosta=new Location("");
                        sosta.setLatitude(tappaViaggio.getLatitudine());
                        sosta.setLongitude(tappaViaggio.getLongitudine());
                        float distanza = sosta.distanceTo(precedente);
                        if (distanza < 50) continue;
                        quanti++;
                        // At most 10 stops are kept. When an 11th qualifies, a toast is shown and
                        // the loop stops, with porto left on the 10th stop.
                        if (quanti>10){
                            Toast.makeText(context, getActivity().getString(R.string.only_first_9), Toast.LENGTH_LONG).show();
                            break;
                        }
                        porto.setLatitude(tappaViaggio.getLatitudine());
                        porto.setLongitude(tappaViaggio.getLongitudine());
                        coordinate.add(sosta);
                        precedente.setLatitude(tappaViaggio.getLatitudine());
                        precedente.setLongitude(tappaViaggio.getLongitudine());

                    }
                    // The last kept point (porto) becomes the destination, and all earlier kept
                    // points become '|'-separated waypoints; a single point adds no waypoints. For
                    // example, points A, B, C give destination=C&waypoints=A|B&travelmode=driving.
                    // No origin is passed.
                    if (coordinate.size() >0) {


                        String mapString="https://www.google.com/maps/dir/?api=1&destination="+porto.getLatitude()+","+porto.getLongitude();
                        String mapTravel = "&travelmode=driving";
                        String mapWaypoint = "&waypoints=";
                        String separator = "|";
                        Location percorso=new Location("");
                        int quanti2 = 1;
                        boolean skip2 = true;
                        for (Location appo:coordinate){
                            if (quanti2 == coordinate.size()) break;
                            quanti2++;
                            if (skip2){
                                mapString += mapWaypoint;
                                skip2 = false;
                            }else{
                                mapString += separator;
                            }
                            mapString = mapString+appo.getLatitude()+","+appo.getLongitude();
                            percorso.setLatitude(appo.getLatitude());
                            percorso.setLongitude(appo.getLongitude());
                        }

                        mapString += mapTravel;

                        System.out.println("Che uri = "+mapString);
                        Uri gmmIntentUri = Uri.parse(mapString);

                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                        mapIntent.setPackage("com.google.android.apps.maps");
                        try {

                            startActivity(mapIntent);

                        } catch (ActivityNotFoundException ex) {

                            try {
                                Intent unrestrictedIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                                startActivity(unrestrictedIntent);

                            } catch (ActivityNotFoundException innerEx) {
                                Toast.makeText(getActivity(), "Please install a maps application", Toast.LENGTH_LONG).show();
                            }

                        }
                    }else{
                        Toast.makeText(getActivity(), getActivity().getString(R.string.errore_dato,getActivity().getString(R.string.Viaggio)), Toast.LENGTH_LONG).show();
                    }
                }

				
				// Flips the expense filter and reloads, so the next createItems shows the opposite
				// label.
				if (item.getNumero() == SHEET_TRAVEL_EXPENSES){
                    includiSpese = !includiSpese;
					rinfrescaViaggio();
				}
                if (mBottomSheetDialog != null){
                    mBottomSheetDialog.dismiss();
                }
            }
        }));
        mBottomSheetDialog.setContentView(sheetView);
        mBottomSheetDialog.show();

        // Clearing the reference means the click handler's null check skips dismissing an already
        // closed dialog.
        mBottomSheetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mBottomSheetDialog = null;
            }
        });
    }

    /**
     * Opens a full-screen dialog with a map and a bar chart. With a null view it clears currentRif
     * so onMapReady draws the whole trip. Otherwise it copies the current row's address, brand,
     * station address and coordinates into fields.
     */
    public void visualizzaMappa(View viewRid, final int tipoIndirizzo) {
        if (viewRid == null){
        	currentRif = null;
		}else {
			myIndirizzo = currentRif.getIndirizzo();
			myStazione = currentRif.getMarca();
			myIndirizzoStazione = currentRif.getIndirizzoStation();
			newLatitudine = currentRif.getLatitudine();
			newLongitudine = currentRif.getLongitudine();
		}

        AlertDialog ad;

        AlertDialog.Builder locationDialog = new AlertDialog.Builder(getActivity(),android.R.style.Theme_Black_NoTitleBar);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View convertView;
        // If the layout cannot be inflated, the dialog is simply not shown.
        try {
            convertView = inflater.inflate(R.layout.alert_edit_mappa_button, null);
        } catch (Exception e) {
            return;
        }
        Button okBtn = (Button) convertView.findViewById(R.id.ok);
        mChart = (HorizontalBarChart) convertView.findViewById(R.id.bar_chart);
        // The map fragment comes from the inflated layout and is found through the activity's
        // fragment manager. It is removed on dismiss so the next inflation can create it again.
        mapFragment = (SupportMapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.fragment_mappa);
        if (mapFragment != null) mapFragment.getMapAsync(this);

        locationDialog.setView(convertView);

        locationDialog.setOnDismissListener(
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        removeFragment(mapFragment);
                    }
                }
        );

        ad = locationDialog.show();
        okBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	ad.dismiss();
            }
        });


    }

    /**
     * Serves the dialog map only. Without currentRif it pins each located row (green start, red
     * end, blue stop, yellow otherwise), then either draws routes with animation or fits the
     * camera to all pins. With currentRif it centres on that single row at zoom 15 and shows its
     * titled marker.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
		Marker marker;
        if (currentRif == null){
			Iterator iterator = mContentItems.iterator();
			while (iterator.hasNext()) {
				TappaViaggio tappaViaggio = (TappaViaggio) iterator.next();
				// Rows at exactly 0,0 are treated as having no position.
				if ((tappaViaggio.getLatitudine() == 0) && (tappaViaggio.getLongitudine() == 0)) continue;

				// Travel stages (102 with sub-type 1) get no pin; their route comes from the
				// polyline data instead.
				if ((tappaViaggio.getTipoTappa() == 102) && (tappaViaggio.getSottoTipo() == 1)) continue;

				LatLng myPosizione = new LatLng(tappaViaggio.getLatitudine(), tappaViaggio.getLongitudine());
				BitmapDescriptor icona_blue = BitmapDescriptorFactory.fromResource(R.drawable.pin_blue);
				BitmapDescriptor icona_rossa = BitmapDescriptorFactory.fromResource(R.drawable.pin_red);
				BitmapDescriptor icona_green = BitmapDescriptorFactory.fromResource(R.drawable.pin_green);
				BitmapDescriptor icona_gialla = BitmapDescriptorFactory.fromResource(R.drawable.pin_rif);

				String title = "";
				if (tappaViaggio.getTipoTappa() == 101) { // inizio viaggio
					icona_blue = icona_green;
				} else if (tappaViaggio.getTipoTappa() == 103) {
					icona_blue = icona_rossa;
				} else if (tappaViaggio.getTipoTappa() == 102) {
					// as it is (sosta)
				} else {
					icona_blue = icona_gialla;
				}
				// Types below 99 use the station operator as title and fall back to the label when
				// it is empty.
				if (tappaViaggio.getTipoTappa() < 99) {
					if (tappaViaggio.getGestoreBenzina().equals("")) {
						title = tappaViaggio.getLabel();
					} else {
						title = tappaViaggio.getGestoreBenzina();
					}
				} else {
					title = tappaViaggio.getLabel();
				}
				originalMarker = googleMap.addMarker(new MarkerOptions()
						.title(title)
						.snippet(tappaViaggio.getNote())
						.snippet(tappaViaggio.getIndirizzo())
						.icon(icona_blue)
						.position(myPosizione));
				builder.include(originalMarker.getPosition());
			}

            // Route drawing fits the camera itself, so this return skips the bounds fitting below.
            if (parsedGpx != null || leTracce != null) {
                mettiPolyline(googleMap, true);
                return;
            }

            // builder.build throws when no pin was included, and the catch only logs it.
            try {
                final LatLngBounds bounds = builder.build();
                // Fitting waits for the first idle event, when the map has a size to fit the
                // bounds into; the padding is 160 px.
                googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                    @Override
                    public void onCameraIdle() {
                        // Move camera.
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 160));
                        // Remove listener to prevent position reset on camera move.
                        googleMap.setOnCameraIdleListener(null);
                    }
                });
            } catch (Exception e) {

				e.printStackTrace();
            }
            return;
        }


		LatLng myPosizione = new LatLng(currentRif.getLatitudine(),currentRif.getLongitudine());
		// Rows above 99 set 2 here, which lets mHandler show address toasts.
		cheIndirizzoVedere = currentRif.getTipoRif()>99?2:1;
		try {
			googleMap.setMyLocationEnabled(true);
		}catch (SecurityException se){
			se.printStackTrace();
		}


		// The camera moves only for a real position, since 0,0 means none was saved.
		if (!(myPosizione.latitude == 0 && myPosizione.longitude == 0)){
			googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(myPosizione, 15));
		}
		// Fuel rows use 'brand, station address' as snippet, with a generic label when that is
		// null or empty. Trip start, stop and end rows use the stored address.
		String titolo = getResources().getString(R.string.Rifornimento);
        String indirizzo = currentRif.getMarca()+", "+currentRif.getIndirizzoStation();
		if (currentRif.getTipoRif() == 101) { // inizio viaggio
            titolo = getResources().getString(R.string.trip_start);
            indirizzo = currentRif.getIndirizzo();
        }else if (currentRif.getTipoRif() == 102) {
            titolo = getResources().getString(R.string.trip_stop);
            indirizzo = currentRif.getIndirizzo();
        }else if (currentRif.getTipoRif() == 103) {
            titolo = getResources().getString(R.string.trip_end);
            indirizzo = currentRif.getIndirizzo();
		}else{
			if ((indirizzo == null) || (indirizzo.equals(""))){
				indirizzo = getResources().getString(R.string.Rifornimento);
			}
		}
		marker = googleMap.addMarker(new MarkerOptions()
			.title(titolo)
			.snippet(indirizzo)
			.position(myPosizione));
		originalMarker=marker;
        marker.showInfoWindow();


    }




    /**
     * Builds one horizontal stacked bar from leDistanze, one slice per segment, coloured from
     * MIEI_COLORI_SCURI in turn and wrapping when the palette runs out. For example, with five
     * colours, seven segments use colours 0 to 4, then 0 and 1. With fewer than two segments the
     * chart is left untouched. Axes, legend, grid, highlighting and zoom are switched off, so only
     * the proportions show.
     */
    private void riempiChart() {
		if (leDistanze.size()<2) return;
        System.out.println("ci sono più distanze");
        mChart.setNoDataText("");
        ArrayList<BarEntry> entries = new ArrayList<>();
        ArrayList<String> palle = new ArrayList<>();
        List<Integer> someColors = new ArrayList<Integer>();
        mChart.setMaxVisibleValueCount(40);

        mChart.setPinchZoom(false);
        mChart.setDrawGridBackground(false);
        mChart.setDrawBarShadow(false);
        mChart.setDrawValueAboveBar(false);
        mChart.setHighlightFullBarEnabled(false);
        YAxis leftAxis = mChart.getAxisLeft();
        YAxis rightAxis = mChart.getAxisRight();
        rightAxis.setEnabled(false);
        leftAxis.setEnabled(false);

        XAxis xLabels = mChart.getXAxis();
        xLabels.setPosition(XAxis.XAxisPosition.TOP);

        int quanti1=0;
		float arrayDistanza[] = new float[leDistanze.size()];
		quanti1=0;
        int quanti=0;
		for (Float distanzaTratto : leDistanze) {
			if (quanti> Constants.MIEI_COLORI_SCURI.length -1) quanti=0;
			arrayDistanza[quanti1]=distanzaTratto;

            someColors.add(Constants.MIEI_COLORI_SCURI[quanti]);
			quanti1++;
            quanti++;
        }

        // A single stacked entry at index 0 holds every segment, so the bar's full length is the
        // whole route.
        entries.add(new BarEntry(arrayDistanza, 0));
        palle.add("");
        BarDataSet dataSetPieno = new BarDataSet(entries, "");

        dataSetPieno.setColors(someColors);
        dataSetPieno.setBarSpacePercent(1f);

        ArrayList<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();
        dataSets.add(dataSetPieno);

        BarData data = new BarData(palle, dataSets);



        mChart.setData(data);
        mChart.getLegend().setEnabled(false);
        mChart.setDescription("");
        mChart.setMaxVisibleValueCount(0);
        mChart.getAxisLeft().setDrawGridLines(false);
        mChart.getAxisRight().setDrawGridLines(false);
        mChart.getXAxis().setDrawGridLines(false);
        mChart.getXAxis().setEnabled(false);
        mChart.getAxisLeft().setDrawAxisLine(false);
        mChart.setHighlightPerTapEnabled(false);
        mChart.setClickable(false);
        mChart.getData().setHighlightEnabled(false);
        mChart.setPinchZoom(false);
        mChart.setDoubleTapToZoomEnabled(false);
        mChart.setScaleEnabled(false);

        mChart.setVisibility(View.VISIBLE);
        mChart.animateY(900, Easing.EasingOption.EaseInOutCubic);
    }



    /**
     * Removes the dialog's map fragment if it is still registered. When getActivity returns null,
     * the context saved in onAttach is cast to FragmentActivity instead.
     */
    private void removeFragment(SupportMapFragment mMapFragment2) {
        if (getActivity() != null) {
            if ((mMapFragment2 != null) && (getActivity().getSupportFragmentManager().findFragmentById(mMapFragment2.getId()) != null)) {
                getActivity().getSupportFragmentManager().beginTransaction().remove(mMapFragment2).commit();
            }

        }else{
            FragmentActivity activity = (FragmentActivity) context;
            if ((mMapFragment2 != null) && (activity.getSupportFragmentManager().findFragmentById(mMapFragment2.getId()) != null)) {
                activity.getSupportFragmentManager().beginTransaction().remove(mMapFragment2).commit();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);


        // Both orientations rebuild the header map.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            rinfrescaMappa();
        }else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            rinfrescaMappa();
        }

    }

    /**
     * Initialises the header MapView and pins every located row with a theme-dependent style and
     * icons. The camera fits all pins unless route data exists, in which case mettiPolyline moves
     * it without animation. Tapping the map opens the full-screen dialog for the whole trip.
     */
    private void rinfrescaMappa() {
        System.out.println("Rinfresca mappa");

		// Also makes sure the external 'PDF' folder exists each time the map is refreshed.
		String source = getContext().getExternalFilesDir(null)+File.separator+"PDF";
		File dirSource = new File(source);
		if (!dirSource.exists()) {
			dirSource.mkdirs();
		}
	    mapView.onCreate(null);
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                try {
                    boolean success;
                    // Theme number 1 gets the night style and a green stop pin; any other theme
                    // gets the black-and-white style and a blue pin. A style that fails to load is
                    // only logged.
                    if (MyApplication.getInstance().getNumeroTema() == 1) {
                        success = googleMap.setMapStyle(
                                MapStyleOptions.loadRawResourceStyle(
                                        context, R.raw.style_json_night));

                    } else {
                        success = googleMap.setMapStyle(
                                MapStyleOptions.loadRawResourceStyle(
                                        context, R.raw.style_json_bw));
                    }
                    if (!success) {
                        Log.e("xxx", "Style parsing failed.");
                    }
                } catch (Resources.NotFoundException e) {
                    Log.e("xxx", "Can't find style. Error: ", e);
                }

                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                int quanti = 0;
                BitmapDescriptor icona_blue =MyApplication.getInstance().getNumeroTema() == 1 ?  BitmapDescriptorFactory.fromResource(R.drawable.pin_trip_green) : BitmapDescriptorFactory.fromResource(R.drawable.pin_trip_blue);
                BitmapDescriptor icona_rossa = BitmapDescriptorFactory.fromResource(R.drawable.pin_red);
                BitmapDescriptor icona_green = BitmapDescriptorFactory.fromResource(R.drawable.pin_green);
                BitmapDescriptor icona_gialla = BitmapDescriptorFactory.fromResource(R.drawable.pin_rif);
                Iterator iterator = mContentItems.iterator();
                while (iterator.hasNext()) {
                    TappaViaggio tappaViaggio = (TappaViaggio) iterator.next();
                    if ((tappaViaggio.getLatitudine() == 0) && (tappaViaggio.getLongitudine() == 0)) continue;
                    System.out.println("Tappa " + tappaViaggio.getTipoTappa() + " lat " + tappaViaggio.getLatitudine());
                    LatLng myPosizione = new LatLng(tappaViaggio.getLatitudine(), tappaViaggio.getLongitudine());
                    builder.include(myPosizione);
                    quanti++;

                    Marker marker = googleMap.addMarker(new MarkerOptions()
                        .title(tappaViaggio.getNome())
                        .snippet(tappaViaggio.getIndirizzo())
                        .position(myPosizione));

                    // Rows of type 99, and rows above 99 other than 101 to 103, keep the default
                    // marker icon.
                    if (tappaViaggio.getTipoTappa() == 101) { // inizio viaggio
                        marker.setIcon(icona_green);
                    } else if (tappaViaggio.getTipoTappa() == 103) {
                        marker.setIcon(icona_rossa);
                    } else if (tappaViaggio.getTipoTappa() == 102) {
                        marker.setIcon(icona_blue);
                    } else if (tappaViaggio.getTipoTappa() < 99) {
                        marker.setIcon(icona_gialla);
                    }
                }

                // With no located row the map keeps its default camera and gets no click listener.
                if (quanti > 0) {
                    if (parsedGpx == null && leTracce == null) {
                        LatLngBounds bounds = builder.build();
                        // The padding is the map_rif_padding dimension plus 100 px, rounded.
                        int padding = Math.round(context.getResources().getDimension(R.dimen.map_rif_padding) + 100);
                        try {
                            // A single distinct point gives bounds with equal corners, so the
                            // camera centres on it at zoom 15 instead of fitting bounds.
                            if (bounds.northeast.longitude == bounds.southwest.longitude && bounds.northeast.latitude == bounds.southwest.latitude) {
                                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(bounds.northeast.latitude, bounds.northeast.longitude), 15));
                            } else {
                                googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
                            }
                        } catch (Exception e) {

                        }
                    }
                    googleMap.getUiSettings().setMapToolbarEnabled(false);
                    googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                        @Override
                        public void onMapClick(LatLng latLng) {
                            visualizzaMappa(null,0);
                        }
                    });
                }
                if (parsedGpx != null || leTracce != null) {
                    mettiPolyline(googleMap, false);
                }
            }
        });
    }

    /**
     * Draws the route and records segment lengths for the chart. A parsed GPX draws one polyline
     * per track segment, whose length is summed point to point. Otherwise stored track points are
     * split into a new polyline after each point flagged as a pause. Colours cycle through
     * MIEI_COLORI_SCURI. Finally the camera fits all route points and riempiChart runs, after the
     * animation ends when animated.
     */
    private void mettiPolyline(GoogleMap googleMap, boolean animated) {
        leDistanze = new ArrayList<>();
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        int quanti=0;
        PolylineOptions rectLine;
		int quantiColori=0;
		if (parsedGpx != null){
			for (Track track : parsedGpx.getTracks()) {
				for (TrackSegment segment : track.getTrackSegments()) {
					List<LatLng> points = new ArrayList<LatLng>();
					rectLine = new PolylineOptions();
					Location precedente = null;
					float distanza=0.0f;
					for (TrackPoint point : segment.getTrackPoints()) {
						LatLng myPosizione = new LatLng(point.getLatitude(), point.getLongitude());
						LatLng latlong = new LatLng(point.getLatitude(), point.getLongitude());
                        builder.include(myPosizione);
						points.add(latlong);
						Location questa = new Location("");
						questa.setLatitude(point.getLatitude());
						questa.setLongitude(point.getLongitude());

						// The segment length adds up consecutive point distances; for example,
						// three points 100 m and 250 m apart give 350 m.
						if (precedente != null) {
							distanza = distanza + precedente.distanceTo(questa);
							System.out.println("distanza questa = "+precedente.distanceTo(questa));
						}
						precedente = questa;
						quanti++;

					}

					rectLine.addAll(points);
					rectLine.width(10);
                    rectLine.color(Constants.MIEI_COLORI_SCURI[quantiColori]);
                    quantiColori++;
                    if (quantiColori > Constants.MIEI_COLORI_SCURI.length-1){
                        quantiColori = 0;
                    }
                    googleMap.addPolyline(rectLine);
					System.out.println("distanza = "+distanza);
					leDistanze.add(distanza);

				}
			}
		}else if (leTracce != null) {
            rectLine = new PolylineOptions();
            List<LatLng> points = new ArrayList<LatLng>();
            int eraInPausa = 0;
            for (DbTrack miaTrack : leTracce) {
                System.out.println("in pausa " + eraInPausa);
                // A point that follows a paused point starts a new polyline. For example, pause
                // flags 0, 1, 0, 0 give polylines [p1, p2] and [p3, p4].
                if (eraInPausa == 1) {
                    rectLine.addAll(points);
                    rectLine.width(10);
                    rectLine.color(Constants.MIEI_COLORI_SCURI[quantiColori]);
                    quantiColori ++;
					if (quantiColori > Constants.MIEI_COLORI_SCURI.length-1){
                        quantiColori = 0;
                    }
                    googleMap.addPolyline(rectLine);
                    rectLine = new PolylineOptions();
                    points = new ArrayList<LatLng>();
                }

                LatLng latlong = new LatLng(miaTrack.getLatitude(), miaTrack.getLongitude());

                points.add(latlong);
                builder.include(latlong);

                quanti++;
                eraInPausa = miaTrack.getPause();

            }
            // The last run is drawn here, since no later point triggers it.
            if (points.size() > 0) {
                rectLine.addAll(points);
                rectLine.width(10);
                rectLine.color(Constants.MIEI_COLORI_SCURI[quantiColori]);
                googleMap.addPolyline(rectLine);
            }
        }

        // aggiusta come deve vedere
        if (quanti>0){

            CameraUpdate addedTripUpdate;
            try{
				// The padding is map_rif_padding plus 20 px. If the bounds cannot be built, both
				// the camera move and the chart are skipped.
				addedTripUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), Math.round(context.getResources().getDimension(R.dimen.map_rif_padding)+20));
            }catch (Exception e){
                e.printStackTrace();
                return;
            }
            try {
				if (animated) {
					// The chart is filled only after the 800 ms animation finishes; a cancelled
					// animation leaves it empty.
					googleMap.animateCamera(addedTripUpdate, 800, new GoogleMap.CancelableCallback() {
						@Override
						public void onFinish() {
							riempiChart();
						}

						@Override
						public void onCancel() {

						}
					});
				}else {
					googleMap.moveCamera(addedTripUpdate);
					riempiChart();
				}

            }catch (Exception e){

            }
        }
    }



//******************************************************************************

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflates the layout, creates the address-toast handler and installs the layout's toolbar
        // as the action bar with an up arrow and an empty title. Data loading happens later, in
        // onViewCreated.
        super.onCreateView(inflater, container, savedInstanceState);
        df = DateFormat
                .getDateInstance(DateFormat.SHORT,Locale.getDefault());
        variePreferenze = PreferenceManager
                .getDefaultSharedPreferences(getActivity());

        if (savedInstanceState != null) {
            Log.d("ListaViaggioFrag",".................................................In ripresa");
        }

        View view = inflater.inflate(R.layout.fragment_lista_viaggio, container,
                false);


        variePreferenze = PreferenceManager
                .getDefaultSharedPreferences(getActivity());


        // shows the text of message 1 as a toast when the address view is active
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Only message 1 is handled, and only while cheIndirizzoVedere is 2, which means
                // onMapReady last showed a row above type 99.
                if (msg.what == 1) {
                    if (cheIndirizzoVedere == 2) {
                        faiToast(msg.obj.toString(),Toast.LENGTH_SHORT);
                    }
                }
            }
        };

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        if (toolbar != null) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
            	actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setDisplayShowHomeEnabled(true);
			}
			((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
            actionBar.setTitle("");


        }

        return view;
    }


    /**
     * Handles two requests. A picked image is compressed to JPEG at quality 70 into the external
     * 'photos' folder as '<currentRif tab id>.jpg', replacing any earlier file of that name, and
     * the photo cache is rebuilt. A stage editor result either closes the trip screen on
     * 'CANCELLATO' or reloads the list.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if ((requestCode == PICK_IMAGE_ID) && (resultCode == Activity.RESULT_OK)){

            Bitmap bitmap = MyImagePicker.getImageFromResult(getActivity(), requestCode, resultCode, data);
            if (bitmap != null){
                uriFoto=null;
                String udid2=currentRif.getTabId() +".jpg";
                System.out.println("Questa sarebbe foto: "+udid2);
				File fileFoto=new File(getContext().getExternalFilesDir(null)+File.separator+"photos"+File.separator+udid2);


            try {
                // The external files root and its 'photos' folder are both created before writing,
                // because FileOutputStream does not create directories.
                File androidfolder1 = new File(getContext().getExternalFilesDir(null).toString());
                if (!androidfolder1.exists()) {
                    androidfolder1.mkdirs();
                }
				File androidfolder2 = new File(getContext().getExternalFilesDir(null)+File.separator+"photos");
				if (!androidfolder2.exists()) {
					androidfolder2.mkdirs();
				}
				FileOutputStream fileOutputStream=new FileOutputStream(fileFoto);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fileOutputStream);

                fileOutputStream.flush();
                fileOutputStream.close();
				// Nulling the cache makes prendiFotoDaHd rescan the folder, so the new file is
				// found.
				leFoto = null;
				prendiFotoDaHd();

            } catch (Exception e){
                Toast.makeText(getContext(), "Please, retry", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
                return;
            }
            }
        }

        if (requestCode == INSERISCI_TAPPA){
            System.out.println("Ok tornato da tappa "+resultCode);
            if (resultCode == Activity.RESULT_OK){
                if (data.getStringExtra("risultato").equals("CANCELLATO")){
					((ViaggioDettaglioActivity) getActivity()).termina();
				}else{

                    rinfrescaViaggio();
                    System.out.println("Ok tornato da tappa con OK");
                }
            }
        }

    }




    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        variePreferenze = PreferenceManager.getDefaultSharedPreferences(getActivity());

    }

	/**
	 * The context saved here is the one rinfrescaViaggio, the dialogs and the map styling use.
	 */
	@Override
	public void onAttach(Context context2) {
		super.onAttach(context2);
		context=context2;

	}

	/**
	 * Registers the refresh receiver on the local broadcast manager of the DBAdapter context.
	 * onDestroy unregisters it from the same instance.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext());
		broadcastManager.registerReceiver(receiver, new IntentFilter("com.dorvano.myfuellog2.broadcast.LOCALE"));
		
	}

	/**
	 * Reloads the vehicle, trip id and rows from preferences and the database, refills
	 * mContentItems in place, recomputes totals and redraws the list. The header map is not
	 * redrawn here.
	 */
	public void rinfrescaViaggio() {
        udid = "";
        SharedPreferences customSharedPreference = PreferenceManager
                .getDefaultSharedPreferences(context);
        udid = customSharedPreference.getString("veicoloAttivo", "");
        dbMezzo = new SqlMezzo().getMezzo(udid);
				idViaggio=customSharedPreference.getString("viaggioVisione","");
		prendiFotoDaHd();
				SqlRif dbRifornimenti=new SqlRif();
				DbRif rifOkViaggio=dbRifornimenti.getRif(idViaggio);
				int tipo2;
				// The trip's own DbRif type is passed to getViaggio, or 0 when that row is
				// missing.
				if (rifOkViaggio != null){
					tipo2=rifOkViaggio.getTipoRif();
				}else{
					tipo2 = 0;
				}
				ArrayList<TappaViaggio> leTappe = dbRifornimenti.getViaggio(udid,idViaggio,includiSpese, tipo2);

				mContentItems.clear();
				mContentItems.addAll(leTappe);
		conteggiaTotali();
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Derives what the list and maps need beyond the raw rows: the GPX path and parsed file, the
	 * GPS distance total, stored tracks for an unfinished trip, photo paths, and expense totals
	 * per category. It ends by inserting a type 9999 totals row at index 0. It must therefore run
	 * once per fresh load, because a second run on the same list would add another totals row.
	 */
	private void conteggiaTotali() {
		fileGpx="";
		totaleSpostamentoMetri=0;
		boolean isFinito = false;
		for (TappaViaggio tappaViaggio :mContentItems){
			if (tappaViaggio.getTipoTappa() == 103){ // fine viaggio
				isFinito = true;
			}
			if (tappaViaggio.getVarie() == null || tappaViaggio.getVarie().equals("")){
				continue;
			}
			try {
				JSONObject varie = new JSONObject(tappaViaggio.getVarie());
				if (varie.has("file_gpx")){
					fileGpx = varie.getString("file_gpx");
					System.out.println("Questo il file GPX: "+fileGpx );
					if (fileGpx.contains(File.separator)){
						fileGpx = fileGpx.substring(fileGpx.lastIndexOf(File.separator)+1);
					}
					fileGpx = context.getExternalFilesDir(null)+File.separator+"tracks"+File.separator+fileGpx;
					System.out.println("Questo il file GPX OK : "+fileGpx );

				}
				if ((tappaViaggio.getTipoTappa() == 102) && (tappaViaggio.getSottoTipo() == 1)){
					if (varie.has("distance")) {
						totaleSpostamentoMetri += varie.getInt("distance");
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Stored tracks are loaded only while the trip has no end row, and they are fetched for
		// the whole vehicle.
		if (!isFinito){
			SqlTrack mSqlTrack = new SqlTrack();
			leTracce = mSqlTrack.getAllTrack(dbMezzo.getTabId());
			if ((leTracce.size() >0) && (leTracce.get(0).getIdViaggio().equals(idViaggio))){
				System.out.println("Ok coi sono tracce di questo viaggio");
			}
		}



		System.out.println("Questo odo rif totaledistanza metri = "+totaleSpostamentoMetri);
		// se è presente il nome del file gpx mettilo su mappa
		if (fileGpx != null && !fileGpx.equals("")){
			GPXParser mGpxParser = new GPXParser();
			try {
				parsedGpx = mGpxParser.parse(new FileInputStream(new File(fileGpx)));
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		long dataIniziale=0;
		long dataFinale=0;
		int odoIniziale=0;
		int odoFinale=0;
		String nomeViaggio = "";
		double totRifornimenti=0.0;
		double totHotel=0.0;
		double totMeal=0.0;
		double totDivertimento=0.0;
		double totAltro=0.0;
		double totVari=0.0;
		double eKm=0.0;
        double rimborsoKm=0.0;
		// Rows are read in list order. The start row sets the name, first date, start odometer,
		// rate and cost per km, while every row overwrites the final odometer and date, so the
		// last row supplies the end values.
		Iterator iterator = mContentItems.iterator();
		while (iterator.hasNext()) {
			TappaViaggio appoggio = (TappaViaggio) iterator.next();
			if (appoggio.getTipoTappa() == 101) { // su inizio viaggio
                nomeViaggio = appoggio.getNome();
				dataIniziale = appoggio.getDataTappa();
				odoIniziale = appoggio.getOdo();
				rimborsoKm = appoggio.getRimborsoKm();
				eKm = appoggio.getPrezzoKmFissato();
            }
			odoFinale = appoggio.getOdo();
			dataFinale = appoggio.getDataTappa();
			// associa foto in lista
			if (leFoto.containsKey(appoggio.getId())){
				appoggio.setPathFoto(leFoto.get(appoggio.getId()));
			}else{
				appoggio.setPathFoto("");
			}

			// Expense type 2 goes to hotel, 1 to meals and 4 to entertainment. Any other row
			// counts as fuel when its type is below 99; otherwise type 120 rows go to totVari and
			// the rest to totAltro.
			if (appoggio.getTipoSpesa() == 2){ // hotel
				totHotel +=appoggio.getSpesaAltro();
			}else if (appoggio.getTipoSpesa() == 1){ // pasto
				totMeal+=appoggio.getSpesaAltro();
			}else if (appoggio.getTipoSpesa() == 4){ // divertimento
				totDivertimento+=appoggio.getSpesaAltro();
			}else{
				if (appoggio.getTipoTappa() < 99){
					totRifornimenti+=appoggio.getSpesaRif();
					continue;
				}
				if (appoggio.getTipoTappa() == 120) {
					totVari+= appoggio.getSpesaAltro();
				}else {
					totAltro += appoggio.getSpesaAltro();
				}
			}
		}
		TappaViaggio tappaFinale=new TappaViaggio();
		tappaFinale.setTipoTappa(9999);
		tappaFinale.setNome(nomeViaggio);
		tappaFinale.setDataTappa(dataIniziale);
		tappaFinale.setDataFineTappa(dataFinale);
		// Distance is the end odometer minus the start odometer; for example, 12,340 - 12,100 =
		// 240.
		tappaFinale.setTotaleKm(odoFinale-odoIniziale);
		if (totaleSpostamentoMetri > 0) tappaFinale.setTotaleMetri(totaleSpostamentoMetri);
		// A fixed trip cost per km wins; otherwise the vehicle's last cost per km is used.
		if (eKm > 0.0d) {
			tappaFinale.seteKm(eKm);
		}else {
			tappaFinale.seteKm(dbMezzo.getUltimoPrezzoAlKm());
		}
		tappaFinale.setTotaleSpMeal(totMeal);
		tappaFinale.setTotaleSpHotel(totHotel);
		tappaFinale.setTotaleSpDivertimento(totDivertimento);
		tappaFinale.setTotaleSpVarie(totAltro);
		tappaFinale.setTotaleSpSpese(totVari);
		tappaFinale.setTotSpesaRif(totRifornimenti);
		tappaFinale.setOdoFineTappa(odoFinale);
		tappaFinale.setOdo(odoIniziale);
        // The reimbursement amount uses GPS metres when present: 18,000 m at 0.25 gives 18000 *
        // 0.25 / 1000 = 4.5. Without metres, 240 odometer units at 0.25 give 60.0.
        if (tappaFinale.getTotaleMetri()>0) {
            tappaFinale.setTotSpesaAltro(((double) tappaFinale.getTotaleMetri() * rimborsoKm) / 1000d);
        }else {
            tappaFinale.setTotSpesaAltro(((double) tappaFinale.getTotaleKm() * rimborsoKm));
        }
        // Other code relies on this position: getSwipeDirs blocks position 0, and the navigator
        // route skips the first row.
        mContentItems.add(0,tappaFinale);
	}

    /**
     * Initial load for onViewCreated. It reads the ids from preferences, loads the photo cache and
     * assigns the rows from getViaggio to a new list before conteggiaTotali adds the totals row.
     * Unlike rinfrescaViaggio it does not notify the adapter, so it must run before the adapter
     * exists.
     */
    private void prendiViaggio() {
        udid = "";
        SharedPreferences customSharedPreference = PreferenceManager.getDefaultSharedPreferences(context);
        udid = customSharedPreference.getString("veicoloAttivo", "");
		// Runs before conteggiaTotali, because that method reads leFoto directly.
		prendiFotoDaHd();
		dbMezzo = new SqlMezzo().getMezzo(udid);
		dbMezzo.getUnitaDistanza();
        idViaggio=customSharedPreference.getString("viaggioVisione","");
		SqlRif dbRifornimenti=new SqlRif();
		DbRif rifOkViaggio=dbRifornimenti.getRif(idViaggio);
		int tipo=0;
		if (rifOkViaggio != null){
			tipo=rifOkViaggio.getTipoRif();
		}
		System.out.println("Tappa lisytaViaggio " + tipo);

        mContentItems = dbRifornimenti.getViaggio(udid,idViaggio,includiSpese, tipo);
        TappaViaggio tappaFinale=new TappaViaggio();
		conteggiaTotali();
		Iterator iterator = mContentItems.iterator();
		while (iterator.hasNext()) {
            TappaViaggio appoggio = (TappaViaggio) iterator.next();
			try {
				TappaViaggio clonedList = (TappaViaggio ) appoggio.clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
		}
    }

	/**
	 * Builds the stage-id-to-photos map once from the external 'photos' folder; later calls do
	 * nothing until leFoto is set to null. Only names longer than 36 characters that do not end in
	 * '.pdf' count. Each is keyed by the text before its first dot, and several files with the
	 * same key are joined with tabs.
	 */
	private void prendiFotoDaHd() {
		if (leFoto == null) {
			leFoto = new HashMap<>(30);
			String source = getContext().getExternalFilesDir(null)+ File.separator+"photos"+File.separator;
			File tempDirSource = new File(source);
			File tempList[] = tempDirSource.listFiles();
			if ((tempList != null) && (tempList.length > 0)) {
				for (File fileNel : tempList) {
					if (fileNel.getName().length() > 36 && !fileNel.getName().endsWith(".pdf")) {
						String fileUdid = fileNel.getName().split("\\.")[0];
						System.out.println("FileUdid = " + fileUdid + " con " + fileNel.getAbsolutePath());
						if (leFoto.containsKey(fileUdid)) {
							leFoto.put(fileUdid, leFoto.get(fileUdid) + "\t" + fileNel.getAbsolutePath());
						} else {
							leFoto.put(fileUdid, fileNel.getAbsolutePath());
						}
					}
				}
			}
		}
	}


	@Override
    public void onPause() {
        super.onPause();
    }


    /**
     * When the fragment was opened with a stage id, finds that row once. For function 'V' it
     * selects the row and loads its refuel row. daId is then cleared so later resumes skip this,
     * although a type 120 match returns before clearing it.
     */
    @Override
    public void onResume() {
        super.onResume();

	        if (daId != null) {
	        	Iterator iterator = mContentItems.iterator();
	    		while (iterator.hasNext()) {
					TappaViaggio appoggio = (TappaViaggio) iterator.next();
					System.out.println("Questa tappa "+appoggio.getId()+" e "+daId);
					if ((appoggio.getId() == null) || (!appoggio.getId().equals(daId))) continue;
					if ((daFunzione != null ) && (daFunzione.equals("V"))) {
						currentTappa = appoggio;
						if (currentTappa.getTipoTappa() == 120) return;
						currentRif = new SqlRif().getRif(currentTappa.getId());
					}
					daId = null;
					break;
				}
	        	
				daId = null;
				return;
	        }

    }
    
    @Override
    public void onDetach() {
    	super.onDetach();
    }
    
    /**
     * Unregisters from the same LocalBroadcastManager instance used in onCreate, so no reload
     * arrives after the fragment is gone.
     */
    @Override
    public void onDestroy() {
    	super.onDestroy();
        if (mRecyclerView != null) {
			mRecyclerView.clearOnScrollListeners();
		}
        if (receiver != null) {
        	LocalBroadcastManager bcm = LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext());
        	bcm.unregisterReceiver(receiver);
		}
    }

    
	@Override
	public void onClick(View v) {
		switch (v.getId()){



		default:
			break;
		}
	}

    /**
     * Only collapses the in-layout sheet to zero peek height; the dialog sheet's items use their
     * own listener in showBottomSheetDialog.
     */
    @Override
    public void onItemClick(com.dorvano.myfuellog2.oggetti.ViaggioSheet item) {

        behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        behavior.setPeekHeight(0);
    }

    /**
     * Adds swipe handling to the stage list; only type 120 rows below the totals row can be
     * swiped. A right swipe (thumb up) sets the value 1 and keeps the row. A left swipe (thumb
     * down) sets 2 and removes the row from the list. Both write the same value as the exclusion
     * flag of the maintenance row with that stage's id.
     */
    private void initSwipe() {
        // cartellino deve scorrere
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT |ItemTouchHelper.RIGHT) {

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder viewHolder1) {

                // Drag reordering is disabled; only swipes are handled.
                return false;
            }

            @Override
            public void onSwiped(final RecyclerView.ViewHolder viewHolder, final int i) {
                final int adapterPosition = viewHolder.getAdapterPosition();
                final TappaViaggio tappa = mContentItems.get(adapterPosition);
				final SqlManutenzione manutenzione=new SqlManutenzione(true);
				// The adapter is told the row was removed before it leaves the list. The
				// maintenance row is looked up in between, while the item is still present.
				if (i == ItemTouchHelper.LEFT) {
                    mContentItems.get(adapterPosition).setAccettatoSpesa(2);
                    mAdapter.notifyItemRemoved(adapterPosition);
					DbManutenzione dbManutenzione = manutenzione.getManutenzione(mContentItems.get(adapterPosition).getId());
					dbManutenzione.setEsclusoDaViaggio(2);
					manutenzione.registraManutenzione(dbManutenzione, true);
					mContentItems.remove(adapterPosition);

                } else {
                    mContentItems.get(adapterPosition).setAccettatoSpesa(1);
                    mAdapter.notifyItemChanged(adapterPosition);
					DbManutenzione dbManutenzione = manutenzione.getManutenzione(mContentItems.get(adapterPosition).getId());
					dbManutenzione.setEsclusoDaViaggio(1);
					manutenzione.registraManutenzione(dbManutenzione, true);
                }

            }




            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                int position = viewHolder.getAdapterPosition();
                // Position 0 is the totals row and can never be swiped.
                if (position == 0) return 0;
                TappaViaggio tappaViaggio = mContentItems.get(position);
                System.out.println("Tappa viaggio swipe = "+tappaViaggio.getTipoTappa());
                if (tappaViaggio.getTipoTappa() != 120) return 0;
                return super.getSwipeDirs(recyclerView, viewHolder);
            }

            @Override
            public void onChildDraw(Canvas c1, RecyclerView rv, RecyclerView.ViewHolder vh, float dX, float dY, int a, boolean im) {
                if(a == ItemTouchHelper.ACTION_STATE_SWIPE){

                    View itemView = vh.itemView;
                    float height = (float) itemView.getBottom() - itemView.getTop();

                    if(dX > 0) { // Swiping to the right
                        // set green background
                        mPaint.setColor(Color.parseColor("#388E3C"));

                        // The green rectangle grows from the row's left edge out to dX. The icon
                        // spans one to two icon widths from the canvas origin and is centred
                        // vertically; for example, a 200 px row with a 72 px icon draws it from 64
                        // to 136 px below the row top.
                        RectF background = new RectF((float) itemView.getLeft(), (float) itemView.getTop(), dX, (float) itemView.getBottom());
                        c1.drawRect(background, mPaint); // draw background

                        // draw thumb up icon
                        Bitmap icon = BitmapUtil.drawableToBitmap(getResources().getDrawable(R.drawable.ic_thumb_up_white_36dp));
                        float width = icon.getWidth();
                        float height2 = icon.getHeight();
                        RectF icon_dest = new RectF(width,
                                (float) itemView.getTop() + ((height - height2)/2),
                                width + width, (float) itemView.getTop() + ((height - height2)/2) + height2);
                        c1.drawBitmap(icon, null, icon_dest, mPaint);

                    } else { // Swiping to the left
                        // set red background
                        mPaint.setColor(Color.parseColor("#D32F2F"));

                        // Mirrors the right swipe. Because dX is negative here, the red area runs
                        // from right+dX to the right edge, and the icon ends one icon width in
                        // from the right.
                        RectF background = new RectF((float) itemView.getRight() + dX, (float) itemView.getTop(), (float) itemView.getRight(), (float) itemView.getBottom());
                        c1.drawRect(background, mPaint); // draw background

                        // draw thumb down icon
                        Bitmap icon = BitmapUtil.drawableToBitmap(getResources().getDrawable(R.drawable.ic_thumb_down_white_36dp));
                        float width = icon.getWidth();
                        float height2 = icon.getHeight();
                        RectF icon_dest = new RectF((float) itemView.getRight() - width - width,
                                (float) itemView.getTop() + ((height - height2)/2),
                                (float) itemView.getRight() - width,
                                (float) itemView.getTop() + ((height - height2)/2) + height2);
                        c1.drawBitmap(icon, null, icon_dest, mPaint);
                    }
                }
                super.onChildDraw(c1, rv, vh, dX, dY, a, im);

            }

        };
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        itemTouchHelper.attachToRecyclerView(mRecyclerView);


    }





	/**
	 * Shows the stage's photos from TabAdapter.fetchImages in a view-pager dialog, starting at
	 * index quale, or at 0 when that index is out of range. With more than one image, a hint arrow
	 * is shown and then faded over 300 ms after a 400 ms delay.
	 */
	private void visualizzaFoto(String udid, int quale) {

        dialogFoto = new MaterialDialog.Builder(getActivity())
                .customView(R.layout.fragment_image_slider, false)
                .neutralColorRes(R.color.red_500)
                .negativeColorRes(R.color.grey_500)
                .positiveText(getResources().getString(android.R.string.ok))
                .autoDismiss(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                    	dialogFoto.dismiss();
                    }
                })
                .build();

        images = TabAdapter.fetchImages(udid,getContext());

        View customView = dialogFoto.getCustomView();

        dialogFoto.show();

        viewPager = (ViewPager) customView.findViewById(R.id.viewpager);
        ImageView arrow = (ImageView) customView.findViewById(R.id.mano);
        LinearLayout barraScura = (LinearLayout) customView.findViewById(R.id.barra_scura);
        barraScura.setVisibility(View.GONE);
        if (images.size()<=quale){
            quale = 0;
        }
        myViewPagerAdapter = new MyViewPagerAdapter(getActivity(), images);
        viewPager.setAdapter(myViewPagerAdapter);
        viewPager.addOnPageChangeListener(viewPagerPageChangeListener);

        viewPager.setCurrentItem(quale);

        displayMetaInfo(quale);
        if ((images.size() > 1)) {
            arrow.setVisibility(View.VISIBLE);
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ViewPropertyAnimator.animate(arrow).cancel();
                    ViewPropertyAnimator.animate(arrow).alpha(0).setDuration(300).setListener(null).start();
                }
            }, 400);

        }
    }

	//	adds listener for ViewPager page change
    ViewPager.OnPageChangeListener viewPagerPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        // Forwards each page change to displayMetaInfo, the same call visualizzaFoto makes for the
        // first page.
        @Override
        public void onPageSelected(int pos) {
            displayMetaInfo(pos);
        }

    };

    private void displayMetaInfo(int position) {
    }
}
