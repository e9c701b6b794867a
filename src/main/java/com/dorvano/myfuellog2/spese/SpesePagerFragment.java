/*
 * Hosts a four-page expense pager: page 0 lists single expenses and pages 1 to 3 show grouped
 * lists built with tipoPeriodo 2, 3 and 4. A local broadcast of type FILTRA_SPESE stores a text, a
 * category array and a date range and passes them to filtraSpese, which shows or hides a filter
 * badge and calls notifyDataSetChanged. Because getItemPosition returns POSITION_NONE, that call
 * makes the pager drop its held pages and rebuild them through getItem, which copies the current
 * filter fields into each new page's arguments. rinfresca reloads the active vehicle from
 * preferences, recolours the header and navigation bar, clears the date range and rebuilds the
 * pages the same way. Built pages are tracked in iFrammenti so activity results can be forwarded
 * to them and they can be removed on destroy.
 */
package com.dorvano.myfuellog2.spese;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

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
import com.dorvano.myfuellog2.tabdb.SqlManutenzione;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;
import com.github.florent37.materialviewpager.MaterialViewPager;
import com.github.florent37.materialviewpager.MaterialViewPagerHelper;
import com.github.florent37.materialviewpager.header.HeaderDesign;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.util.ArrayList;

public class SpesePagerFragment extends Fragment {
    /**
     * Every page that getItem builds is appended here and removed again when the adapter destroys
     * it. The list feeds onActivityResult and destroyAllItem.
     */
    private ArrayList<Fragment> iFrammenti;

    /**
     * Set to false whenever page 0 is built, and back to true by rinfresca when page 0 is the
     * current page.
     */
    private boolean primaVisualizzazione = true;
    /**
     * Passed to pages as cheId, but cleared right after page 0 is built, so any page built after
     * that gets a null cheId.
     */
    private String        daId;
    private String        daFunzione;
    /**
     * Active vehicle, loaded in onActivityCreated and rinfresca; it stays null when the
     * veicoloAttivo preference is empty, and the page 0 header then skips the vehicle image.
     */
    private DbMezzo       dbMezzo;
    private String        udid;
    private SharedPreferences variePreferenze;
    /**
     * Overwritten from pref_fuel_expense in onCreateView and handed only to page 0 as vedi_fuel.
     */
    private String vediFuel = "t";
    private String[] filtroSpese;
    private FrameLayout frameFilter;
    /**
     * Date bounds of the filter; filtraSpese treats both being 0 as having no date filter.
     */
    private long dataDaFiltroValue;
    private long dataAFiltroValue;
    private MaterialViewPager mViewPager;
    private String filtraText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list is created lazily in onCreate, onCreateView and onActivityCreated, whichever
        // runs first, so it survives view recreation while the fragment instance lives.
        if (iFrammenti==null) iFrammenti = new ArrayList<>(10);
        // The receiver is registered on the DBAdapter context for the whole span from onCreate to
        // onDestroy, not only while the view exists.
        LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).registerReceiver(receiver, new IntentFilter("com.dorvano.myfuellog2.broadcast.LOCALE"));
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only FILTRA_SPESE is handled; other intents on this action, such as the
            // COLORE_NAVBAR broadcasts this class sends itself, are ignored.
            if (intent.getStringExtra("com.dorvano.myfuellog2.broadcast.TIPO").equals("FILTRA_SPESE")){
                if (intent.getStringExtra("filtra_text")!=null ) {
                    filtraText = intent.getStringExtra("filtra_text");
                }else{
                    filtraText = null;
                }
                // The dates are stored before filtraSpese runs because its clear check reads these
                // fields; missing extras default to 0, meaning no date bound.
                dataDaFiltroValue = intent.getLongExtra("dataDaFiltroValue",0);
                dataAFiltroValue = intent.getLongExtra("dataAFiltroValue",0);
                if (intent.getStringArrayExtra("filtri")!=null) {
                    String[] filtro = intent.getStringArrayExtra("filtri");
                    filtraSpese(filtraText,filtro);
                }else{
                    filtraSpese(filtraText,null);
                }
                System.out.println("Lo leggo pager "+dataDaFiltroValue);

            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sliding_layout_spese, container, false);
        variePreferenze = PreferenceManager.getDefaultSharedPreferences(getActivity());
        vediFuel = variePreferenze.getString("pref_fuel_expense","t");
        mViewPager = (MaterialViewPager) view.findViewById(R.id.viewpager);
        daId = getArguments().getString("cheId");
        daFunzione = getArguments().getString("cheFunzione");

        if (iFrammenti==null) iFrammenti = new ArrayList<>(10);

        // The adapter uses the activity's support fragment manager, and as a
        // FragmentStatePagerAdapter it saves the state of pages it destroys.
        mViewPager.getViewPager().setAdapter(new FragmentStatePagerAdapter(getActivity().getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                new SqlManutenzione();
                Fragment fragment ;
                Bundle args ;
                // Each case takes a snapshot of the filter fields at build time, so a page only
                // sees a filter change once it is rebuilt.
                switch (position){
                    case 0:
                        fragment = ListaSpeseFragment.newInstance();
                        args  = new Bundle();
                        args.putString("cheId", daId);
                        args.putString("cheFunzione", daFunzione);
                        args.putString("vedi_fuel", vediFuel);
                        // Filter keys are added only when set, so a page finds the key absent
                        // rather than holding a null value.
                        if (filtroSpese!=null) args.putStringArray("filtroSpese",filtroSpese);
                        if (filtraText!=null) args.putString("filtra_text",filtraText);
                        args.putLong("dataDaFiltroValue", dataDaFiltroValue);
                        args.putLong("dataAFiltroValue", dataAFiltroValue);
                        fragment.setArguments(args);
                        primaVisualizzazione = false;
                        iFrammenti.add(fragment);
                        daId = null;
                        return fragment;

                    case 1:
                        fragment = ListaSpeseGruppoFragment.newInstance();
                        args  = new Bundle();
                        args.putString("cheId", daId);
                        args.putString("cheFunzione", daFunzione);
                        // tipoPeriodo 2 goes with the page titled month, 3 with year and 4 with
                        // total, as getPageTitle pairs them.
                        args.putInt("tipoPeriodo",2);
                        if (filtroSpese!=null) args.putStringArray("filtroSpese",filtroSpese);
                        if (filtraText!=null) args.putString("filtra_text",filtraText);
                        args.putLong("dataDaFiltroValue", dataDaFiltroValue);
                        args.putLong("dataAFiltroValue", dataAFiltroValue);
                        fragment.setArguments(args);
                        iFrammenti.add(fragment);
                        return fragment;

                    case 2:
                        fragment = ListaSpeseGruppoFragment.newInstance();
                        args  = new Bundle();
                        args.putString("cheId", daId);
                        args.putString("cheFunzione", daFunzione);
                        args.putInt("tipoPeriodo",3);
                        if (filtroSpese!=null) args.putStringArray("filtroSpese",filtroSpese);
                        if (filtraText!=null) args.putString("filtra_text",filtraText);
                        args.putLong("dataDaFiltroValue", dataDaFiltroValue);
                        args.putLong("dataAFiltroValue", dataAFiltroValue);
                        fragment.setArguments(args);
                        iFrammenti.add(fragment);
                        return fragment;

                    // With getCount at 4, this branch only serves position 3.
                    default:
                        fragment = ListaSpeseGruppoFragment.newInstance();
                        args  = new Bundle();
                        args.putString("cheId", daId);
                        args.putString("cheFunzione", daFunzione);
                        args.putInt("tipoPeriodo",4);
                        if (filtroSpese!=null) args.putStringArray("filtroSpese",filtroSpese);
                        if (filtraText!=null) args.putString("filtra_text",filtraText);
                        args.putLong("dataDaFiltroValue", dataDaFiltroValue);
                        args.putLong("dataAFiltroValue", dataAFiltroValue);
                        fragment.setArguments(args);
                        iFrammenti.add(fragment);
                        return fragment;
                }
            }

            @Override
            public CharSequence getPageTitle(int position) {
                switch (position) {
                    case 0:
                        return getResources().getString(R.string.expenses);
                    case 1:
                        return getResources().getString(R.string.month);
                    case 2:
                        return getResources().getString(R.string.year);
                    case 3:
                        return getResources().getString(R.string.total);
                }
                // Any position outside 0 to 3 gets an empty title.
                return "";
            }

            @Override
            public int getCount() {
                return 4;
            }

            @Override
            public int getItemPosition(Object object) {
                // POSITION_NONE makes each notifyDataSetChanged destroy and re-create every held
                // page, which is how new filter arguments reach the lists.
                return POSITION_NONE;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // The page is dropped from iFrammenti before the adapter destroys it, so the list
                // holds only pages the adapter still keeps.
                iFrammenti.remove(object);
                super.destroyItem(container, position, object);
            }
        });


        // A design is returned only for page 0 when the image preference is on and a vehicle is
        // loaded; every other case returns null. Each call for page 0 also broadcasts a
        // COLORE_NAVBAR colour.
        mViewPager.setMaterialViewPagerListener(new MaterialViewPager.Listener() {
            @Override
            public HeaderDesign getHeaderDesign(int page) {
                switch (page) {
                    case 0:
                    if (variePreferenze.getBoolean("imagePref",  false) && dbMezzo != null) {
                        // The header colour is the dark muted swatch of the vehicle bitmap,
                        // falling back to 0 when the palette has none.
                        Palette palette = Palette.from(((MainActivity) getActivity()).bitmapVehicle(dbMezzo.getTabId(), dbMezzo.getTipo())).generate();
                        Intent intent = new Intent();
                        intent.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
                        intent.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "COLORE_NAVBAR");
                        // Theme number 1 forces an opaque black navigation bar whatever the
                        // palette gives.
                        if (MyApplication.getInstance().getNumeroTema() == 1)
                            intent.putExtra("colore", 0xff000000);
                        else
                            intent.putExtra("colore", palette.getDarkMutedColor(0));
                        LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).sendBroadcast(intent);
                        return HeaderDesign.fromColorAndDrawable(
                                palette.getDarkMutedColor(0),
                                ((MainActivity) getActivity()).drawableVehicle(dbMezzo.getTabId(), dbMezzo.getTipo()));
                    } else {
                        Intent intent = new Intent();
                        intent.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
                        intent.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "COLORE_NAVBAR");
                        if (MyApplication.getInstance().getNumeroTema() == 1)
                            intent.putExtra("colore", 0xff000000);
                        else
                            intent.putExtra("colore", ContextCompat.getColor(getContext(), R.color.blue_grey_600));
                        LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).sendBroadcast(intent);

                    }
                }

                return null;
            }
        });


        // With a limit of 1, the pager keeps at most the current page and one on each side, so
        // iFrammenti usually holds up to three pages.
        mViewPager.getViewPager().setOffscreenPageLimit(1);
        mViewPager.getPagerTitleStrip().setViewPager(mViewPager.getViewPager());
        mViewPager.getViewPager().setCurrentItem(0);

        mViewPager.getViewPager().addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override public void onPageSelected(int position) {
                // Each page change resets the material header scroll to offset 0.
                MaterialViewPagerHelper.getAnimator(SpesePagerFragment.this.getActivity()).onMaterialScrolled(null, 0);
            }

            @Override public void onPageScrollStateChanged(int state) {}

            @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}


        });

        // The filter badge is shown by scaling it to 1 and hidden by scaling it to 0 in
        // filtraSpese.
        frameFilter = (FrameLayout) view.findViewById(R.id.logo_filter);


        return view;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        System.out.println("PagerFragment con "+requestCode);
        // Results are forwarded to every page the adapter currently holds, not only the visible ones.
        for (Fragment mFrammento : iFrammenti){
            mFrammento.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // variePreferenze is set in onCreateView, which runs before this callback; an empty
        // veicoloAttivo means no active vehicle, and dbMezzo then stays as it was.
        udid = variePreferenze.getString("veicoloAttivo","");
        if(!udid.equals("")) {
            dbMezzo =  new SqlMezzo().getMezzo(udid);

        }
        if (iFrammenti==null) iFrammenti = new ArrayList<>(10);
    }

    @Override
    public void onDestroy() {
        // Pages are removed from their fragment managers before super.onDestroy, and the receiver
        // is unregistered last.
        destroyAllItem();
        super.onDestroy();
        if (receiver!=null) LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).unregisterReceiver(receiver);
    }

    public void destroyAllItem(){
        for (Fragment mFrammento : iFrammenti){
            // An exception from one page is swallowed so the loop still goes on to remove the
            // remaining pages.
            try {
                FragmentTransaction transaction = mFrammento.getFragmentManager().beginTransaction();
                transaction.remove(mFrammento);
                transaction.commit();
            }catch (Exception e){
            }
        }
    }


    /**
     * Reloads the active vehicle and applies its image and colour to the header, or the blue-grey
     * colour when images are off. It then clears only the date range and rebuilds all pages,
     * keeping any text or category filter.
     */
    public void rinfresca() {
        System.out.println("Passa ringresca posizione = "+mViewPager.getViewPager().getCurrentItem());
        if (mViewPager.getViewPager().getCurrentItem()==0) primaVisualizzazione=true;
        udid = variePreferenze.getString("veicoloAttivo","");
        if(!udid.equals("")) {
            dbMezzo =  new SqlMezzo().getMezzo(udid);
            if (variePreferenze.getBoolean("imagePref",  false)) {
                Palette palette = Palette.from(((MainActivity)getActivity()).bitmapVehicle(dbMezzo.getTabId(),dbMezzo.getTipo())).generate();
                mViewPager.setColor(palette.getDarkMutedColor(0),0);
                mViewPager.setImageDrawable(((MainActivity)getActivity()).drawableVehicle(dbMezzo.getTabId(),dbMezzo.getTipo()), 400);
                Intent intent = new Intent();
                intent.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
                intent.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "COLORE_NAVBAR");
                if (MyApplication.getInstance().getNumeroTema()==1) intent.putExtra("colore", 0xff000000); else intent.putExtra("colore", palette.getDarkMutedColor(0));
                LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).sendBroadcast(intent);
            } else {
                Intent intent = new Intent();
                intent.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
                intent.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "COLORE_NAVBAR");
                if (MyApplication.getInstance().getNumeroTema()==1) intent.putExtra("colore", 0xff000000); else  intent.putExtra("colore", ContextCompat.getColor(getContext(),R.color.blue_grey_600));
                LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).sendBroadcast(intent);

            }
        }
        // Dates are reset here while filtroSpese and filtraText are kept, so rebuilt pages lose
        // only the date filter.
        dataDaFiltroValue =0;
        dataAFiltroValue = 0;
        MaterialViewPagerHelper.getAnimator(this.getActivity()).onMaterialScrolled(null, 0);
        mViewPager.getViewPager().getAdapter().notifyDataSetChanged();

    }

    /**
     * Clears every filter when the text, the array and both dates are empty or 0, shrinking the
     * badge over 400 ms. Otherwise it stores the filter and grows the badge over 600 ms. For
     * example, a null text and null array with dates 0 and 0 clear everything, while the same call
     * with a nonzero start date shows the badge. The badge's click handler clears all four fields
     * and rebuilds the pages.
     */
    public void filtraSpese(String filtraText, String[] filtroSpese) {
        if (filtroSpese==null && filtraText ==null && dataDaFiltroValue ==0 && dataAFiltroValue ==0){
            this.filtroSpese = null;
            this.filtraText = null;
            dataDaFiltroValue = 0;
            dataAFiltroValue = 0;
            // The pending badge animation is cancelled first so the new scale is not overridden by
            // one still running.
            ViewPropertyAnimator.animate(frameFilter).cancel();
            ViewPropertyAnimator.animate(frameFilter).scaleX(0).scaleY(0).setDuration(400).start();
            frameFilter.setOnClickListener(null);
        } else {

            this.filtroSpese = filtroSpese;
            if (filtraText==null ){
                this.filtraText = null;
            }else{
                this.filtraText = filtraText;
            }
            ViewPropertyAnimator.animate(frameFilter).cancel();
            ViewPropertyAnimator.animate(frameFilter).scaleX(1).scaleY(1).setDuration(600).start();
            frameFilter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewPropertyAnimator.animate(frameFilter).cancel();
                    ViewPropertyAnimator.animate(frameFilter).scaleX(0).scaleY(0).setDuration(400).start();
                    SpesePagerFragment.this.filtroSpese = null;
                    SpesePagerFragment.this.filtraText = null;
                    dataDaFiltroValue = 0;
                    dataAFiltroValue = 0;
                    mViewPager.getViewPager().getAdapter().notifyDataSetChanged();
                }
            });
            MaterialViewPagerHelper.getAnimator(this.getActivity()).onMaterialScrolled(null, 0);
        }
        // Both branches end by rebuilding the pages so they pick up the stored filter or its
        // absence.
        mViewPager.getViewPager().getAdapter().notifyDataSetChanged();
    }
}
