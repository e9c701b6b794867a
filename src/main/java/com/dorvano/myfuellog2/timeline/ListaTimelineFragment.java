/*
 * Shows the active vehicle's history as a scrolling timeline of entries with dated header rows,
 * filter and sort toggles, and dialogs for photos and map locations. prendiTimeline queries the
 * entries, inserts header rows, attaches photo paths and marks dense stretches; it fills
 * mContentItems in place, and the RecyclerView adapter holds that same list. The four filter icons
 * and the sort icon flip their flags and call rinfrescaTimeline, which rebuilds the list and tells
 * the adapter. A long press can delete an entry from the database and the list. visualizzaMappa
 * saves the marker data in fields that onMapReady reads later, and visualizzaFoto opens a
 * swipeable image viewer.
 */
package com.dorvano.myfuellog2.timeline;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dorvano.myfuellog2.MainActivity;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.oggetti.Timeline;
import com.dorvano.myfuellog2.photos.Image;
import com.dorvano.myfuellog2.tabdb.DbManutenzione;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.dorvano.myfuellog2.tabdb.SqlManutenzione;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;
import com.dorvano.myfuellog2.tabdb.SqlRif;
import com.dorvano.myfuellog2.util.MyViewPagerAdapter;
import com.dorvano.myfuellog2.util.RecyclerItemClickImageListener;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.view.IconicsImageView;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class ListaTimelineFragment extends Fragment implements OnMapReadyCallback {

    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    /**
     * The list the adapter displays. It holds the query results plus header rows with tipo 0 that
     * carry only a date. It is cleared and refilled, never reassigned, so the adapter's reference
     * stays valid.
     */
    private List<Timeline> mContentItems = new ArrayList<>();
    /**
     * The raw result of the last timeline query, before header rows are added.
     */
    private List<Timeline> tempItems = new ArrayList<>();
    private String myStazione;
    private int quanteVolte;
    private double newLatitudine,newLongitudine;
    private boolean isInEdit;
    private String myMarkerTitolo;
    private String myMarkerSnippet;
    private SupportMapFragment mapFragment;
    private IconicsImageView iconFuel;
    private IconicsImageView iconSpese;
    private IconicsImageView iconViaggi;
    private IconicsImageView iconDiario;
    private IconicsImageView iconSort;
    private TextView scrittaFuel;
    private TextView scrittaSpese;
    private TextView scrittaViaggi;
    private TextView scrittaDiario;
    /**
     * Becomes true after the swipe-hint hand has faded once, so this fragment instance shows it
     * only once.
     */
    private boolean vistoMano=false;
    /**
     * Every image returned by TabAdapter.fetchImages with a null id. Entries are matched to them
     * by name.
     */
    private ArrayList<Image> images;
    /**
     * The four vedi* flags start true and are passed to the query. Each filter icon flips one of
     * them.
     */
    private boolean vediFuel=true;
    private boolean vediSpese=true;
    private boolean vediViaggi=true;
    private boolean vediDiario=true;
    /**
     * Sort-direction flag passed as the last query argument. The sort icon flips it.
     */
    private boolean vediSortD=true;
    private boolean nascondiMappe;
    private String udid;
    private SharedPreferences variePreferenze;
    private MaterialDialog dialogFoto;
    private MainActivity mainActivity;
    private Context context;
    private String daId;
    private DbMezzo dbMezzo;
    private ArrayList<DbManutenzione> speseNewArr;
    private Marker originalMarker,otherMarker;
    private Bitmap theBitmap;
    /**
     * Static, so one toast is shared by all instances. faiToast cancels it before showing the next
     * one, which keeps messages from queueing.
     */
    private static Toast address;
    /////////////////////////////////////////////////////////////////////////////////////////////

    private void faiToast(String dove,int lunghezza){
        // On the first call there is nothing to cancel yet.
        if ((address == null)) {
        } else {
            address.cancel();
        }

        address = Toast.makeText(mainActivity, dove, lunghezza);
        address.show();
    }

    /**
     * Opens the photo viewer only when the entry has at least one photo path. The view argument is
     * not read.
     */
    public void onVediImmagine(View mView, Timeline ts, int indice) {
        System.out.println("accaxa vedi foto "+indice);
        if(ts.getPathFoto()==null || ts.getPathFoto().equals("")){
            ;
        } else {
            visualizzaFoto(ts.getTabId(),indice);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The view is looked up before prendiTimeline and the adapter are set up.
        mRecyclerView = view.findViewById(R.id.recyclerView);

        // The touch listener reports which child view was hit, so a tap on the first or second
        // thumbnail can be told apart from other taps.
        mRecyclerView.addOnItemTouchListener(new RecyclerItemClickImageListener(getActivity(), mRecyclerView,
                new RecyclerItemClickImageListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        Timeline timeline = mContentItems.get(position);
                        System.out.println("aaxxaa tutto "+view.toString());
                        // la_foto opens the viewer at image 0 and la_foto2 at image 1. Taps
                        // elsewhere on the row do nothing.
                        if(view.getId()==R.id.la_foto){

                            TabAdapter.getInstance().attendi1secondo(view);
                            onVediImmagine(null,timeline,0);
                        } else if(view.getId()==R.id.la_foto2){
                            TabAdapter.getInstance().attendi1secondo(view);
                            onVediImmagine(null, timeline, 1);
                        }

                    }

                    @Override
                    public void onItemLongClick(View vista, final int position) {
                        final Timeline tm = mContentItems.get(position);
                        // Header rows (tipo 0) cannot be deleted, so a long press on them is
                        // ignored.
                        if(tm==null){
                        } else if(tm.getTipo()==0){
                            ;
                        }else {
                            new MaterialDialog.Builder(context)
                                    .title(R.string.Davvero)
                                    .content(context.getResources().getString(R.string.remove)+" "+tm.getTitolo())
                                    .positiveText(android.R.string.ok)
                                    .negativeText(android.R.string.no)
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(MaterialDialog dialog, DialogAction which) {
                                            // Tipo 2 entries are deleted through SqlManutenzione.
                                            // Every other deletable tipo goes through SqlRif.
                                            if(tm.getTipo()==2){
                                                new SqlManutenzione(true).deleteManutenzione(tm.getTabId(),0);
                                            } else {
                                                new SqlRif(true).deleteRif(tm.getTabId());
                                            }
                                            // Removing the entry from the shared list and
                                            // notifying updates the screen without a new query.
                                            mContentItems.remove(tm);
                                            mAdapter.notifyDataSetChanged();
                                        }
                                    })
                                    .show();
                        }
                    }
                }));

                // This runs before the adapter is built, so the adapter starts with a full list.
                // It depends on context from onAttach and nascondiMappe from onCreateView, which
                // both run earlier in the fragment lifecycle.
                prendiTimeline();

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setHasFixedSize(false);
        // The adapter receives the DbMezzo loaded by the call above. Later calls to prendiTimeline
        // replace the field but not this reference.
        mAdapter = new TimelineRecyclerViewAdapter(mContentItems,dbMezzo);

        mRecyclerView.setAdapter(mAdapter);
        ViewTreeObserver vto = mRecyclerView.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself, so the minimum height of 2000 px is set only on the
                // first draw pass.
                mRecyclerView.getViewTreeObserver().removeOnPreDrawListener(this);
                mRecyclerView.setMinimumHeight(2000);
                return true;
            }
        });
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        // Kept for prendiTimeline, dialogs and icons. It is set before any other lifecycle
        // callback runs.
        this.context=context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Creo un riferimento alla mainActivity
        mainActivity = (MainActivity)getActivity();


        // Inflate the layout for this fragment
        View rootView=inflater.inflate(R.layout.fragment_lista_timeline, container, false);
        variePreferenze = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Read once here and copied onto every entry by prendiTimeline, so a change to the setting
        // shows only after the view is recreated.
        nascondiMappe=variePreferenze.getBoolean("pref_hide_maps_timeline",false);
        scrittaFuel = rootView.findViewById(R.id.scritta_fuel);
        scrittaSpese = rootView.findViewById(R.id.scritta_spese);
        scrittaViaggi = rootView.findViewById(R.id.scritta_viaggi);
        scrittaDiario = rootView.findViewById(R.id.scritta_diario);

        Bundle args = getArguments();
        // The fragment must be created with an arguments bundle. If the key is missing, daId is
        // null.
        daId =args.getString("cheId");

        iconFuel=rootView.findViewById(R.id.icon_fuel);
        iconFuel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hiding a category dims its icon and label to 30% opacity. Showing it again
                // restores full opacity. The flag flips after the alpha change, so the check reads
                // the old state.
                if(vediFuel){
                    iconFuel.setAlpha((float) 0.3);
                    scrittaFuel.setAlpha((float)0.3);
                } else {
                    iconFuel.setAlpha((float) 1);
                    scrittaFuel.setAlpha((float)1);
                }
                vediFuel=!vediFuel;
                rinfrescaTimeline();
            }
        });

        iconSpese=rootView.findViewById(R.id.icon_spese);
        iconSpese.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(vediSpese){
                    iconSpese.setAlpha((float) 0.3);
                    scrittaSpese.setAlpha((float)0.3);
                } else {
                    iconSpese.setAlpha((float) 1);
                    scrittaSpese.setAlpha((float)1);
                }
                vediSpese=!vediSpese;
                rinfrescaTimeline();
            }
        });

        iconViaggi=rootView.findViewById(R.id.icon_viaggi);
        iconViaggi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(vediViaggi){
                    iconViaggi.setAlpha((float) 0.3);
                    scrittaViaggi.setAlpha((float)0.3);
                } else {
                    iconViaggi.setAlpha((float) 1);
                    scrittaViaggi.setAlpha((float)1);
                }
                vediViaggi=!vediViaggi;
                rinfrescaTimeline();
            }
        });

        iconDiario=rootView.findViewById(R.id.icon_diario);
        iconDiario.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(vediDiario){
                    iconDiario.setAlpha((float) 0.3);
                    scrittaDiario.setAlpha((float)0.3);
                } else {
                    iconDiario.setAlpha((float) 1);
                    scrittaDiario.setAlpha((float)1);
                }
                vediDiario=!vediDiario;
                rinfrescaTimeline();
            }
        });

        iconSort=rootView.findViewById(R.id.icon_sort);
        iconSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When vediSortD is true before the click, the icon changes to ascending and the
                // flag becomes false. The icon therefore shows ascending while vediSortD is false.
                if(vediSortD){
                    iconSort.setIcon(new IconicsDrawable(context)
                            .icon(CommunityMaterial.Icon2.cmd_sort_ascending)
                            .color(ContextCompat.getColor(context, R.color.teal_100))
                            .sizeDp(18));
                } else {
                    iconSort.setIcon(new IconicsDrawable(context)
                            .icon(CommunityMaterial.Icon2.cmd_sort_descending)
                            .color(ContextCompat.getColor(context, R.color.teal_100))
                            .sizeDp(18));
                }
                vediSortD=!vediSortD;
                rinfrescaTimeline();
            }
        });
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        // This sets again the same activity and preferences that onCreateView already set.
        mainActivity = (MainActivity)getActivity();
        variePreferenze = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Rebuilds mContentItems from the database and then redraws every row. It must not run before
     * onViewCreated has created mAdapter.
     */
    public void rinfrescaTimeline() {
        prendiTimeline();
        mAdapter.notifyDataSetChanged();
    }

    private void prendiTimeline(){
        System.out.println("Inizia cerca timeline");
        udid="";
        SharedPreferences variePreferenze = PreferenceManager.getDefaultSharedPreferences(context);
        // The active vehicle id comes from shared preferences, not from the fragment arguments. An
        // empty string is passed on if none is stored.
        udid=variePreferenze.getString("veicoloAttivo", "");
        SqlMezzo dbM=new SqlMezzo();
        dbMezzo=dbM.getMezzo(udid);
        images = TabAdapter.fetchImages(null,context);

        Calendar myCal = Calendar.getInstance(Locale.getDefault());
        SqlManutenzione sqlMtl = new SqlManutenzione();
        tempItems = sqlMtl.getTimeline(udid,vediFuel,vediSpese,vediViaggi,vediDiario,vediSortD);
        mContentItems.clear();
        // Costruisce il timeline vero e proprio
        long oldData=0;
        // Starting at 0 means the first entry with any real date differs in year, so it always
        // gets a header row.
        int vecchioAnno=0,vecchioMese=0,vecchioGiorno=0;
        // cuale counts rows plus their locations and photos since the last date change. faiReport
        // records whether any such run went above 5.
        int cuale=0;
        boolean faiReport=false;
        for (Timeline dati: tempItems) {
            dati.setHideMaps(nascondiMappe);
            myCal.setTimeInMillis(dati.getQuando());
            int annoNow= myCal.get(Calendar.YEAR);
            int meseNow = myCal.get(Calendar.MONTH);
            int giornoNow = myCal.get(Calendar.DAY_OF_MONTH);
            boolean vediData=false;
            // A change of year or month sets VediData to 1 and inserts a header row. A change of
            // day alone sets 2 with no header. The same day sets 0.
            if(annoNow != vecchioAnno){
                dati.setVediData(1);
                vediData=true;
            } else {
                if(meseNow != vecchioMese){
                    dati.setVediData(1);
                    vediData=true;
                } else {
                    if(giornoNow != vecchioGiorno){
                        dati.setVediData(2);
                    } else {
                        dati.setVediData(0);
                    }
                }
            }

            // A tipo 3 entry with the same time as the previous tipo 3 entry is skipped. Because
            // continue comes before the vecchio* updates, the next entry is still compared with
            // the last kept date.
            if(dati.getTipo()==3) {
                if (dati.getQuando() == oldData) {
                    continue;
                } else {
                    oldData = dati.getQuando();
                }
            }

            if(vediData){
                    Timeline mm = new Timeline();
                    mm.setQuando(dati.getQuando());
                    mm.setTipo(0);
                    mContentItems.add(mm);
                }
                dati.setPathFoto("");
                // Photos are matched when an image name contains the entry's tab id. Several
                // matches are joined with tab characters into one string. For example, two matches
                // give "a.jpg\tb.jpg".
                for (Image image : images) {
                    if(image.getName().contains(dati.getTabId())){
                        if(dati.getPathFoto().equals("")){
                            dati.setPathFoto(image.getLarge());
                        } else {
                            dati.setPathFoto(dati.getPathFoto()+"\t"+image.getLarge());
                        }
                    }
                }

                // Any date change restarts the count. Each same-day row adds 1, a non-zero
                // latitude adds 1 and a photo adds 1. For example, a new-day row with a location
                // and a photo gives 2, and two plain same-day rows after it give 3 and then 4.
                if(dati.getVediData()!=0){
                    cuale=0;
                } else {
                    cuale++;
                }
                if (!(dati.getLatitudine()==0)) {
                    cuale++;
                }
                if(!dati.getPathFoto().equals("")){
                    cuale++;
                }
                if(cuale > 5){
                    faiReport=true;
                }
                mContentItems.add(dati);
                vecchioAnno = annoNow;
                vecchioMese = meseNow;
                vecchioGiorno = giornoNow;
            }
        // The second pass walks the final list, header rows included, and counts only locations
        // and photos between date changes.
        if(faiReport){
            cuale=0;
            int conta=0,daTogliere=0;
            for (Timeline dati: mContentItems) {
                // When a row that changes the date closes a run with a count above 5, the row
                // daTogliere places back gets VediData 4. cuale/2 is integer division, so a count
                // of 7 gives 3. If conta is 20, row 17 is marked.
                if(dati.getVediData()!=0){
                    if(cuale > 5){
                        // proviamo a togliere queste
                        daTogliere=Math.round(cuale/2);
                        mContentItems.get(conta-daTogliere).setVediData(4);
                        System.out.println("Messo a "+(conta-daTogliere));
                    }
                    cuale=0;
                }
                if (!(dati.getLatitudine()==0)) {
                    cuale++;
                }
                // Header rows never had a photo path assigned here, so the null check covers them.
                if(!(dati.getPathFoto()==null || dati.getPathFoto().equals(""))){
                    cuale++;
                }
                conta++;
            }
        }
        System.out.println("Fine cerca timeline");
        // The activity may already be gone when this runs, for example during a refresh. Otherwise
        // it is told whether there are rows to show.
        if(getActivity()!=null) {
            if (mContentItems.size()<1) {
                ((MainActivity) getActivity()).noData();
            } else {
                ((MainActivity) getActivity()).siData();
            }
        }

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
    public void onDetach(){
        super.onDetach();
    }

    @Override
    public void onDestroy(){
        // The view may never have been created. In that case there are no listeners to clear.
        if (mRecyclerView != null) {
            mRecyclerView.clearOnScrollListeners();
        }
        super.onDestroy();
    }


    /**
     * The dialog callbacks and onMapReady read these fields later, so they must be set before
     * getMapAsync. Note that the marker title takes the description and the snippet takes the
     * title.
     */
    public void visualizzaMappa(View v,Timeline dati){
        myMarkerSnippet = dati.getTitolo();
        myMarkerTitolo = dati.getDescrizione();
        myStazione = dati.getOfficina();
        newLatitudine = dati.getLatitudine();
        newLongitudine = dati.getLongitudine();
        try {
            MaterialDialog finestra = new MaterialDialog.Builder(mainActivity)
                    .customView(R.layout.alert_edit_mappa, false)
                    .positiveText(android.R.string.ok)
                    .negativeText(android.R.string.no)
                    .maxIconSize(64)
                    .autoDismiss(false)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            dialog.dismiss();
                            removeFragment(mapFragment);
                        }
                    })
                    .onNeutral(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            dialog.dismiss();
                            removeFragment(mapFragment);
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            dialog.dismiss();
                            removeFragment(mapFragment);
                        }
                    })
                    .build();
            View mView = finestra.getCustomView();
            if(mView != null) {
                System.out.println("kkkkkkk fatto " + mView);
                FrameLayout frame = mView.findViewById(R.id.fragment_mappa);
                // The map fragment is looked up by id in the activity's fragment manager after the
                // dialog's view is built. If it is not found, the dialog still opens, but
                // onMapReady is not called.
                mapFragment = (SupportMapFragment) mainActivity.getSupportFragmentManager().findFragmentById(R.id.fragment_mappa);
                isInEdit = false;
                if (mapFragment != null) {
                    mapFragment.getMapAsync(this);
                }
                System.out.println("ooooooooo " + mapFragment);
                finestra.show();
            }
        } catch (Exception e){
            e.printStackTrace();
        }

    }

    /** Removes the Fragment that is used to render the map. */
    private void removeFragment(SupportMapFragment mapFragment) {
        if(mainActivity!=null && mapFragment!=null
                && mainActivity.getSupportFragmentManager().findFragmentById(mapFragment.getId())!=null) {
            mainActivity.getSupportFragmentManager().beginTransaction().remove(mapFragment).commit();
        } else {
            // The fallback casts context to FragmentActivity, so context must be one whenever this
            // branch is reached with a non-null fragment.
            FragmentActivity activity = (FragmentActivity) this.context;
            if(activity!=null && mapFragment!=null) {
                if(activity.getSupportFragmentManager().findFragmentById(mapFragment.getId())!=null ) {
                    activity.getSupportFragmentManager().beginTransaction().remove(mapFragment).commit();
                }
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Built from the coordinates saved by visualizzaMappa. Both values are 0 when the entry
        // has no location.
        final LatLng mine = new LatLng(newLatitudine, newLongitudine);
        NumberFormat formatoNum = NumberFormat.getNumberInstance();
        formatoNum.setMaximumFractionDigits(4);
        // This throws SecurityException when location permission has not been granted. The map is
        // then shown without the my-location layer.
        try{
            googleMap.setMyLocationEnabled(true);
        } catch (SecurityException se) {
            se.printStackTrace();
        }
        // A 0,0 position is treated as no location, so the camera is not moved. The marker is
        // still added at 0,0.
        if(mine.latitude==0 && mine.longitude==0){
            ;
        } else {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mine, 15f));
        }
            originalMarker = googleMap.addMarker(new MarkerOptions()
                    .title(myMarkerTitolo)
                    .snippet(myMarkerSnippet)
                    .position(mine));

        originalMarker.showInfoWindow();
    }


    private void visualizzaFoto(String daId,int indice) {
        // Loads only the images for this entry's id. Unlike prendiTimeline, it does not use the
        // whole image list.
        ArrayList<Image> imgs = TabAdapter.fetchImages(daId,context);
        System.out.println("accaxa aaxxaa "+imgs.size());
            for (Image image : imgs) {
                System.out.println("accaxa im " + image.getLarge());
            }
            // Immetto l'elenco delle immagini nella dialog
            MaterialDialog finestra = new MaterialDialog.Builder(mainActivity)
                    .customView(R.layout.fragment_image_slider, false)
                    .positiveText(getResources().getString(android.R.string.ok))
                    .autoDismiss(true)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    dialogFoto.dismiss();
                }

            })
               .build();
               View aView = finestra.getCustomView();
               // Kept in a field so the positive callback can dismiss this dialog.
               dialogFoto = finestra;
               finestra.show();
               // These views are looked up after show(). They come from the custom layout, so they
               // already exist before showing.
               ViewPager pager=aView.findViewById(R.id.viewpager);
               ImageView manina=aView.findViewById(R.id.mano);
               LinearLayout barraScura=aView.findViewById(R.id.barra_scura);
               barraScura.setVisibility(View.GONE);

               // An index past the end falls back to the first image. For example, entry 1 with
               // only one image opens at 0.
               if(imgs.size()<=indice) {
                   indice=0;
               }

               pager.setAdapter(new MyViewPagerAdapter(getActivity(),imgs,null));
               pager.setCurrentItem(indice);

               // The swipe hint appears only when there is more than one image to swipe. After 400
               // ms it fades out over 300 ms, and vistoMano is set so the hint does not show
               // again.
               if(imgs.size()>1) {
                   if(vistoMano){
                       ;
                   } else {
                       manina.setVisibility(View.VISIBLE);
                       final Handler handler = new Handler();
                       handler.postDelayed(new Runnable() {
                           @Override
                           public void run() {
                               vistoMano=true;
                               ViewPropertyAnimator.animate(manina).cancel();
                               // Fade out
                               ViewPropertyAnimator.animate(manina).alpha(0).setDuration(300).setListener(null).start();
                           }
                       }, 400);
                   }
               }
           }

}
