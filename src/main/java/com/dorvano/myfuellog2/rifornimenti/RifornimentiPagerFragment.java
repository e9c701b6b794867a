/*
 * Hosts the refuelling screens as six swipeable pages inside a MaterialViewPager, titled map,
 * list, week, month, year and Carburante. The active vehicle is read from the "veicoloAttivo"
 * preference and loaded through SqlMezzo. On the list page, when the "imagePref" preference is on,
 * the vehicle's photo sets the header colour and image. Each header change on that page also sends
 * a local COLORE_NAVBAR broadcast with a bar colour. Child fragments are kept by position so that
 * selecting a page can ask it to reload its data, and rinfresca lets the host rebuild everything
 * after the active vehicle changes. The current page index survives recreation through the saved
 * state bundle.
 */
package com.dorvano.myfuellog2.rifornimenti;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.palette.graphics.Palette;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.dorvano.myfuellog2.MainActivity;
import com.dorvano.myfuellog2.MyApplication;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;
import com.github.florent37.materialviewpager.MaterialViewPager;
import com.github.florent37.materialviewpager.MaterialViewPagerHelper;
import com.github.florent37.materialviewpager.header.HeaderDesign;

public class RifornimentiPagerFragment extends Fragment {
	
    private final String TAG = getClass().getSimpleName();

    private MainActivity mainActivity;

    private SharedPreferences variePreferenze;
    private DbMezzo dbMezzo;
    
    private MaterialViewPager mViewPager;
    /**
     * Child fragments keyed by pager position, filled as the adapter creates them. onPageSelected
     * reads it to refresh the page shown, and onDestroy removes its fragments and sets it to null.
     */
    private SparseArray<Fragment> iFrammenti;
    /**
     * Index of the page that last received a header design. It is saved under "pagina" and
     * reapplied with setCurrentItem when the view is rebuilt.
     */
    private int pagina;
    /**
     * Id of the active vehicle as last read from preferences; rinfresca compares the current
     * preference against it to detect a vehicle change.
     */
    private String udid;
    /**
     * Values of the "cheId" and "cheFunzione" arguments, forwarded only to the list page. daId is
     * cleared once the list page is built.
     */
    private String daId;
    private String daFunzione;

    private TextView logoWhite;

    public RifornimentiPagerFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate( savedInstanceState );

        //L'array dei frammenti
        if(iFrammenti == null) iFrammenti =  new SparseArray<Fragment>(10);

        //Se ci sono dati salvati, recuperiamoli
        if (savedInstanceState != null) {
            // Restores the page index written by onSaveInstanceState; onCreateView then selects
            // that page.
            pagina = savedInstanceState.getInt("pagina");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putInt("pagina", pagina);

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.sliding_layout_rifornimenti, container, false);

        variePreferenze = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // A vehicle is loaded only when none is held yet. An empty "veicoloAttivo" gives a freshly
        // initialised DbMezzo instead of a database lookup.
        if (dbMezzo == null) {
            udid = variePreferenze.getString("veicoloAttivo", "");
            if (!udid.equals("")) {
                //Recuperiamo il veicolo di interesse
                SqlMezzo sqlMezzo = new SqlMezzo();
                dbMezzo = sqlMezzo.getMezzo(udid);
            } else {
                dbMezzo = new DbMezzo();
                dbMezzo.init();
            }
        }

        // Arguments must be set before this fragment is shown, since getArguments is dereferenced
        // directly.
        daId = getArguments().getString("cheId");
        daFunzione = getArguments().getString("cheFunzione");

        mViewPager = (MaterialViewPager) view.findViewById(R.id.viewpager);

        logoWhite = (TextView) view.findViewById(R.id.logo_white);

        // The adapter uses the child fragment manager, so the pages are nested in this fragment
        // and their state is kept by the pager.
        mViewPager.getViewPager().setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager()) {

            @Override
            public Fragment getItem(int position) {

                Bundle args;

                // With getCount returning 6, positions run from 0 to 5, so position % 6 equals the
                // position itself; for example position 3 gives the month page.
                switch (position % 6) {
                    case 0:
                        //Frammento Mappa rifornimenti
                    	Fragment mapFragment = ListaRifMapFragment.newInstance(0);
                    	// Each created page is stored under its position, replacing any earlier
                    	// fragment at that key.
                    	iFrammenti.put(position, mapFragment);
                    	return mapFragment;
                    case 1: // Frammento Lista rifornimenti
                        Fragment listaFragment = ListaRifFragment.newInstance();
                        args = new Bundle();
                        args.putString("cheId", daId);
                        args.putString("cheFunzione", daFunzione);
                        listaFragment.setArguments(args);

                        iFrammenti.put(position, listaFragment);
                        // Clearing the id means only the first list page built receives it; list
                        // pages rebuilt later, for example after rinfresca, get a null "cheId".
                        daId = null;
                        return listaFragment;
                    case 2: // Frammento Settimana
                        // The same class serves the week, month and year pages, told apart by the
                        // argument 1, 2 or 3.
                        Fragment settimanaFragment = ListaRifSettimanaFragment.newInstance(1);
                        iFrammenti.put(position, settimanaFragment);
                        return settimanaFragment;
                    case 3: // Frammento Mese
                        Fragment meseFragment = ListaRifSettimanaFragment.newInstance(2);
                        iFrammenti.put(position, meseFragment);
                        return meseFragment;
                    case 4: // Frammento Anno
                        Fragment annoFragment = ListaRifSettimanaFragment.newInstance(3);
                        iFrammenti.put(position, annoFragment);
                        return annoFragment;
                    case 5: // Frammento Marca
                        Fragment marcaFragment = ListaRifMarcheFragment.newInstance(1);
                        iFrammenti.put(position, marcaFragment);
                        return marcaFragment;
                    default:
                        // Frammento vuoto
                        return null;
                }
            }

            @Override
            public int getCount() {

                return 6;
            }

            @Override
            public int getItemPosition(Object object) {
                // Returning POSITION_NONE makes notifyDataSetChanged, called by rinfresca, discard
                // and recreate every page. The new instances then replace the old ones in
                // iFrammenti.
                return POSITION_NONE;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                switch (position % 6) {
                    case 0:
                        // Titles are taken from string resources through the outer fragment's
                        // context, so the fragment must be attached when the title strip asks for
                        // them.
                        return RifornimentiPagerFragment.this.getContext().getResources().getString(R.string.map);
                    case 1:
                        return RifornimentiPagerFragment.this.getContext().getResources().getString(R.string.list);
                    case 2:
                        return RifornimentiPagerFragment.this.getContext().getResources().getString(R.string.week);
                    case 3:
                        return RifornimentiPagerFragment.this.getContext().getResources().getString(R.string.month);
                    case 4:
                        return RifornimentiPagerFragment.this.getContext().getResources().getString(R.string.year);
                    case 5:
                        return RifornimentiPagerFragment.this.getContext().getResources().getString(R.string.Carburante);
                    default:
                        return "";
                }
            }

        });

        // The library asks for a header design when the page changes. Only page 1, the list,
        // produces a design or a bar-colour broadcast.
        mViewPager.setMaterialViewPagerListener(new MaterialViewPager.Listener() {
            @Override
            public HeaderDesign getHeaderDesign(int page) {

                // Keeping pagina in step here is what onSaveInstanceState later stores.
                pagina = page;

                //Se siamo nella lista rifornimenti
                //Decidiamo se impostare immagine Auto o colore di base
                if (page == 1) {
                    //Estraggo impostazione dalle preferenze
                    boolean carImage = variePreferenze.getBoolean("imagePref", false);

                    if (carImage) {
                        // bitmapVehicle is declared on MainActivity, so this fragment must be
                        // hosted by MainActivity.
                        Bitmap bitmap = ((MainActivity) getActivity()).bitmapVehicle(dbMezzo.getTabId(), dbMezzo.getTipo());

                        // getDarkMutedColor(0) returns 0 (fully transparent) when the palette
                        // finds no dark muted swatch.
                        Palette palette = Palette.from(bitmap).generate();

                        // Lacolorazione della barra base info
                        Intent intent = new Intent();
                        intent.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
                        intent.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "COLORE_NAVBAR");
                        // Theme number 1 always gets opaque black for the bar; other themes use
                        // the photo's dark muted colour.
                        if (MyApplication.getInstance().getNumeroTema() == 1) {
                            intent.putExtra("colore", 0xFF000000);
                        } else {
                            intent.putExtra("colore", palette.getDarkMutedColor(0));
                        }
                        // Sent through LocalBroadcastManager, so only receivers registered in this
                        // process for the LOCALE action get it.
                        LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).sendBroadcast(intent);

                        // The header shows the vehicle drawable together with the same palette
                        // colour that was sent for the bar.
                        return HeaderDesign.fromColorAndDrawable(
                                palette.getDarkMutedColor(0),
                                ((MainActivity) getActivity()).drawableVehicle(dbMezzo.getTabId(), dbMezzo.getTipo()));
                    }

                    //Niente immagine allora colore di base
                    // La colorazione della barra
                    Intent intent = new Intent();
                    intent.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
                    intent.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "COLORE_NAVBAR");
                    if (MyApplication.getInstance().getNumeroTema() == 1) {
                        intent.putExtra("colore", 0xFF000000);
                    } else {
                        // Without a photo, the bar falls back to light_green_700. The header
                        // design is left unchanged because null is returned below.
                        intent.putExtra("colore", ContextCompat.getColor(getContext(), R.color.light_green_700));
                    }
                    LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).sendBroadcast(intent);

                }

                // Null keeps the library's current header, both for pages other than the list and
                // for the list without an image.
                return null;
            }
        });

        //Quello che viene visualizzato di base
        mViewPager.getViewPager().setOffscreenPageLimit(1);
        // Binds the title strip to the inner ViewPager so it shows the labels from getPageTitle.
        mViewPager.getPagerTitleStrip().setViewPager(mViewPager.getViewPager());
        // Reapplies the saved page. On a first start, onActivityCreated may switch it to page 1
        // afterwards.
        mViewPager.getViewPager().setCurrentItem(pagina);

        mViewPager.getViewPager().addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            // The parameter shadows the field pagina, so the field is not updated here;
            // getHeaderDesign updates it instead.
            public void onPageSelected(int pagina) {
                // Reports a scroll offset of 0 to the header animator, so the header goes back to
                // its initial position on every page switch.
                MaterialViewPagerHelper.getAnimator(RifornimentiPagerFragment.this.getActivity()).onMaterialScrolled(null, 0f);

                // Only pages the adapter has already created are asked to reload. The map page has
                // no seDati call here.
                if (iFrammenti.get(pagina) != null) {
                    if (iFrammenti.get(pagina) instanceof ListaRifFragment) {
                        ((ListaRifFragment) iFrammenti.get(pagina)).seDati();
                    }
                    if (iFrammenti.get(pagina) instanceof ListaRifSettimanaFragment) {
                        ((ListaRifSettimanaFragment) iFrammenti.get(pagina)).seDati();
                    }
                    if (iFrammenti.get(pagina) instanceof ListaRifMarcheFragment) {
                        ((ListaRifMarcheFragment) iFrammenti.get(pagina)).seDati();
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        return view;
    }

    /**
     * Reloads after an outside change. If the active vehicle id differs from the last one read and
     * is not empty, the vehicle is fetched again and the header and bar colours are updated. In
     * every case the header is reset and all pages are rebuilt.
     */
    public void rinfresca() {

        // A null id is treated as empty. For example, a change from "" to "abc" counts as a
        // vehicle change, while a change from "abc" to "" reloads nothing.
        if (udid == null) udid = "";
        String tmpudid = udid;

        udid = variePreferenze.getString("veicoloAttivo", "");

        if (!udid.equals(tmpudid) && !udid.equals("")) {
            //Recuperiamo il veicolo di interesse
            SqlMezzo sqlMezzo = new SqlMezzo();
            dbMezzo = sqlMezzo.getMezzo(udid);

            //Se true imposto l'immagine e il colore
            if (variePreferenze.getBoolean("imagePref", false)) {
                // Uses the same palette approach as getHeaderDesign, but applies the colour and
                // image straight to the pager because the header is already on screen.
                Palette palette = Palette.from(((MainActivity) getActivity()).bitmapVehicle(dbMezzo.getTabId(), dbMezzo.getTipo())).generate();
                //Impostiamo il colore dello strip
                mViewPager.setColor(palette.getDarkMutedColor(0), 0);
                //Impostiamo l'imagine della testatina
                mViewPager.setImageDrawable(((MainActivity) getActivity()).drawableVehicle(dbMezzo.getTabId(), dbMezzo.getTipo()), 400);
                // Lacolorazione della barra base info
                Intent intent = new Intent();
                intent.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
                intent.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "COLORE_NAVBAR");
                if (MyApplication.getInstance().getNumeroTema() == 1) {
                    intent.putExtra("colore", 0xFF000000);
                } else {
                    intent.putExtra("colore", palette.getDarkMutedColor(0));
                }
                LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).sendBroadcast(intent);
            } else {
                //Se false imposto il colore di default
                // Lacolorazione della barra base info
                Intent intent = new Intent();
                intent.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
                intent.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "COLORE_NAVBAR");
                if (MyApplication.getInstance().getNumeroTema() == 1) {
                    intent.putExtra("colore", 0xFF000000);
                } else {
                    // Without a photo the bar gets blue_grey_600, and the header colour and image
                    // are left as they are.
                    intent.putExtra("colore", ContextCompat.getColor(getContext(), R.color.blue_grey_600));
                }
                LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).sendBroadcast(intent);

            }
        }

        MaterialViewPagerHelper.getAnimator(getActivity()).onMaterialScrolled(null, 0f);
        // Because the adapter returns POSITION_NONE, this recreates every page.
        mViewPager.getViewPager().getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so variePreferenze is already available. The vehicle is always
        // reloaded here, and an active vehicle forces the list page unless a saved page is restored.
        mainActivity = (MainActivity) getActivity();

        // Recuperiamo udid del veicolo attivo
        udid = variePreferenze.getString("veicoloAttivo", "");

        if (!udid.equals("")) {
            //Recuperiamo il veicolo di interesse
            SqlMezzo sqlMezzo = new SqlMezzo();
            dbMezzo = sqlMezzo.getMezzo(udid);

            if (savedInstanceState == null) mViewPager.getViewPager().setCurrentItem(1);
        } else {
            dbMezzo = new DbMezzo();
            dbMezzo.init();
        }
    }
    
    @Override
	public void onDestroy() {
        // Pages are removed before the array is dropped, because destroyAllItem iterates over it.
        destroyAllItem();
        iFrammenti = null;
		super.onDestroy();
	}
    
    public void destroyAllItem() {
        // Removes each recorded page through its own fragment manager. Any exception from a
        // removal is caught and ignored, so the loop continues with the next key.
        for (int i = 0; i < iFrammenti.size(); i++) {
            int key = iFrammenti.keyAt(i);
            // get the object by the key.
            Fragment gg = iFrammenti.get(key);
            if(gg != null) {
                try {
                    FragmentTransaction ft = gg.getFragmentManager().beginTransaction();
                    ft.remove(gg);
                    ft.commit();
                } catch (Exception ex) {}
            }
        }
    }

}
