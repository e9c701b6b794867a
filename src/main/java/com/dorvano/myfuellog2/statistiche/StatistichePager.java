/*
 * Shows fuel-up statistics as a swipeable pager of at most two pages, RifStatistiche first and
 * RifStatisticheVs second, with two dot images as a page indicator. newInstance fixes the page
 * count in the fragment arguments, and onCreateView reads it back. onCreateView then moves the
 * content below the toolbar, builds the adapter and links the dots and the pager in both
 * directions. The inner SectionsPagerAdapter reads the outer quanti field as its count, so the two
 * share that state. rinfrescaStat only works after onCreateView has set mViewPager, and it
 * refreshes the live pages in place through the adapter's getItemPosition.
 */
package com.dorvano.myfuellog2.statistiche;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.dorvano.myfuellog2.MainActivity;
import com.dorvano.myfuellog2.MyApplication;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.tabdb.DBAdapter;

public class StatistichePager extends Fragment {

    /**
     * Read by the adapter as the page count, set by newInstance and kept in the arguments.
     */
    private int quanti = 2;

    private ImageView imgPage1, imgPage2;
    private View rootView;
    private ViewPager mViewPager;
    private SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * Turns the fuel-up count into a page count: 0 or 1 gives one page, and anything from 2 up
     * gives two, so newInstance(7) yields quanti 2. The value also goes into the arguments because
     * a fragment that the framework recreates is built with the no-argument constructor and would
     * otherwise fall back to the field default of 2.
     */
    public static StatistichePager newInstance(int quantiRifornimenti)
    {
        StatistichePager fragment = new StatistichePager();
        if (quantiRifornimenti < 2)
            fragment.quanti = 1;
        else
            fragment.quanti = 2;
        Bundle args = new Bundle();
        args.putInt("quanti", fragment.quanti);
        fragment.setArguments(args);
        return fragment;
    }

    // standard method for fragments
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        // Restores the page count from the arguments; if the key is missing the count becomes 2.
        if (getArguments() != null)
            quanti = getArguments().getInt("quanti", 2);
        rootView = inflater.inflate(R.layout.fragment_statistiche_pager, container, false);

        // The first two values returned by aggiustaToolBar are summed and used as the top margin
        // of both layouts, so 24 and 56 give 80. The casts assume both views sit in a FrameLayout;
        // any other parent would throw ClassCastException.
        int[] margini = MainActivity.aggiustaToolBar(this.getActivity());

        LinearLayout linearLayoutPrincipale = rootView.findViewById(R.id.linear_layout_principale);
        LinearLayout perMargine = rootView.findViewById(R.id.per_margine);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) perMargine.getLayoutParams();
        layoutParams.topMargin = margini[0] + margini[1];
        perMargine.setLayoutParams(layoutParams);
        layoutParams = (FrameLayout.LayoutParams) linearLayoutPrincipale.getLayoutParams();
        layoutParams.topMargin = margini[0] + margini[1];
        linearLayoutPrincipale.setLayoutParams(layoutParams);

        mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());
        imgPage1 = rootView.findViewById(R.id.img_page1);
        imgPage2 = rootView.findViewById(R.id.img_page2);

        // Set up the ViewPager with the sections adapter.
        mViewPager = rootView.findViewById(R.id.container);
        // A limit of 1 keeps the neighbouring page alive, so with two pages both fragments stay
        // created while swiping.
        mViewPager.setOffscreenPageLimit(1);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        // With a single page there is nothing to switch to, so both dots are hidden; the dot click
        // listeners below are still attached.
        if (quanti < 2)
        {
            imgPage1.setVisibility(View.GONE);
            imgPage2.setVisibility(View.GONE);
        }
        // For theme numbers other than 1, a local broadcast of type COLORE_NAVBAR carries a colour
        // for the navigation bar; it is sent through the LocalBroadcastManager obtained from the
        // DBAdapter's context.
        if (MyApplication.getInstance().getNumeroTema() != 1) {
            Intent i = new Intent();
            i.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
            i.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "COLORE_NAVBAR");
            if (MyApplication.getInstance().getNumeroTema() == 1)
                i.putExtra("colore", Color.BLACK);
            else
                i.putExtra("colore", ContextCompat.getColor(getContext(), R.color.blue_500));
            LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).sendBroadcast(i);
        }

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the dots in step with swipes; positions other than 0 and 1 cannot occur
                // with at most two pages and would leave the dots unchanged.
                switch(position){
                    case 0:
                        imgPage1.setImageResource(R.drawable.dot_selected);
                        imgPage2.setImageResource(R.drawable.dot);
                        break;
                    case 1:
                        imgPage1.setImageResource(R.drawable.dot);
                        imgPage2.setImageResource(R.drawable.dot_selected);
                        break;
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        imgPage1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(0, true);
            }
        });

        imgPage2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(1, true);
            }
        });

        return rootView;
    }

    /**
     * notifyDataSetChanged makes the ViewPager call getItemPosition for each fragment it holds,
     * and that is where the pages are told to update; calling this before onCreateView throws
     * NullPointerException on mViewPager.
     */
    public void rinfrescaStat()
    {
        mViewPager.getAdapter().notifyDataSetChanged();
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * FragmentPagerAdapter keeps the pages it creates in the child fragment manager, so getItem
     * runs only when a page does not exist yet, not on every refresh.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            switch(position){
                case 0:
                    return RifStatistiche.newInstance();
                default:
                    return RifStatisticheVs.newInstance();
            }
        }

        @Override
        public int getCount() {
            // Reads the outer fragment's quanti on each call, so the page count follows that
            // field.
            return quanti;
        }

        public CharSequence getPageTitle(int position) {
            return "";
        }

        /**
         * Serves as a refresh hook: a RifStatistiche or RifStatisticheVs page has update() called
         * on it, then the default result POSITION_UNCHANGED keeps the same fragment instead of
         * rebuilding it.
         */
        public int getItemPosition(Object object) {
            if (object instanceof RifStatistiche) {
                RifStatistiche stat = (RifStatistiche) object;
                if (stat != null) {
                    stat.update();
                }
            }

            if (object instanceof RifStatisticheVs) {
                RifStatisticheVs stat = (RifStatisticheVs) object;
                if (stat != null) {
                    stat.update();
                }
            }

            return super.getItemPosition(object);
        }

    }
}
