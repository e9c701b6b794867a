/*
 * Lists per-brand consumption statistics for the active vehicle in a RecyclerView. onViewCreated
 * loads the vehicle, reads its "bifuel_separate_" setting and builds the adapter. onResume, which
 * runs after that, calls rinfrescaDati to reload the rows. That call builds a new adapter only
 * when the separation setting differs from the one the current adapter was built with; otherwise
 * it updates the shared list in place. Each reload tells MainActivity whether there is data to
 * show.
 */
package com.dorvano.myfuellog2.rifornimenti;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.myfuellog2.MainActivity;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.oggetti.MarcheBenzinaConsumo;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;
import com.dorvano.myfuellog2.tabdb.SqlRif;
import com.dorvano.myfuellog2.util.RecyclerItemClickListener;
import com.github.florent37.materialviewpager.header.MaterialViewPagerHeaderDecorator;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.util.ArrayList;
import java.util.List;


public class ListaRifMarcheFragment extends Fragment {
    private final String TAG = this.getClass().getSimpleName();

    private View rootView;
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    /**
     * separati is the setting just read; vedeSeparato is the value the current adapter was built
     * with, so a change can be detected.
     */
    private boolean separati;
    private boolean vedeSeparato;

    /**
     * The same list instance is passed to the adapter, so it is cleared and refilled in place
     * rather than replaced; notifyDataSetChanged would not see a new list.
     */
    private List<MarcheBenzinaConsumo> mContentItems = new ArrayList<>();
    private List<MarcheBenzinaConsumo> tempItems = new ArrayList<>();
    private View mFab;
    private boolean mFabIsShown;

    private String udid;

    /**
     * A static Toast shared by all instances, so a new message cancels the one still showing.
     */
    private static Toast address;

    private int periodo;

    private DbMezzo dbMezzo;


    private void faiToast(String stringa, int quanto) {
        if (address != null) {
            address.cancel();
        }
        address = Toast.makeText(getActivity(), stringa, quanto);
        address.show();
    }

    public static ListaRifMarcheFragment newInstance(int periodo) {
        ListaRifMarcheFragment fragment = new ListaRifMarcheFragment();
        Bundle args = new Bundle();
        args.putInt("tipoPeriodo", periodo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        // Taps on rows are intercepted, but the handler does nothing.
        mRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
            }
        }));

        // Must run before the preference lookup below, which reads dbMezzo.getTabId().
        setDati();

        LinearLayoutManager mLayoutManager;
        mLayoutManager = new LinearLayoutManager(getActivity());

        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.addItemDecoration(new MaterialViewPagerHeaderDecorator());

        // Create adapter
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        separati = false;
        // The preference key is per vehicle; with no stored value the rows are not separated.
        if (settings.getBoolean("bifuel_separate_" + dbMezzo.getTabId(), false)) {
            separati = true;
            vedeSeparato = true;
        }
        mAdapter = new RifMarcheRecyclerViewAdapter(mContentItems, dbMezzo, separati);
        // Attach the adapter to the recyclerview to populate items
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_lista_rif_marche, container, false);
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Defaults to 1 when the argument is missing; getArguments() is non-null only when the
        // fragment was built through newInstance.
        periodo = getArguments().getInt("tipoPeriodo", 1);
    }

    private void showFab() {
        if (!mFabIsShown) {
            ViewPropertyAnimator.animate(mFab).cancel();
            ViewPropertyAnimator.animate(mFab).scaleX(1).scaleY(1).setDuration(200).start();
            mFabIsShown = true;
        }
    }

    private void hideFab() {
        if (mFabIsShown) {
            ViewPropertyAnimator.animate(mFab).cancel();
            ViewPropertyAnimator.animate(mFab).scaleX(0).scaleY(0).setDuration(200).start();
            mFabIsShown = false;
        }
    }

    /**
     * Reloads the active vehicle and its brand statistics. If the query throws, tempItems stays
     * the empty list created just before it, so the list is emptied and noData is reported.
     */
    public void rinfrescaDati() {
        udid = "";
        Context m_context;
        m_context = DBAdapter.getInstance().getContext();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(m_context);
        udid = settings.getString("veicoloAttivo", "");
        SqlMezzo sqlMezzo = new SqlMezzo();
        dbMezzo = sqlMezzo.getMezzo(udid);

        SqlRif sqlRif = new SqlRif();
        tempItems = new ArrayList<>();
        try {
            tempItems = sqlRif.getAllConsumiBenzine(dbMezzo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        separati = false;
        if (settings.getBoolean("bifuel_separate_" + dbMezzo.getTabId(), false)) {
            separati = true;
        }
        // A different separation mode needs a new adapter built with the new flag; otherwise the
        // existing adapter only needs to be notified.
        if (vedeSeparato != separati) {
            mContentItems.clear();
            mContentItems.addAll(tempItems);
            mAdapter = new RifMarcheRecyclerViewAdapter(mContentItems, dbMezzo, separati);
            mRecyclerView.setAdapter(mAdapter);
        } else {
            mContentItems.clear();
            mContentItems.addAll(tempItems);
            mAdapter.notifyDataSetChanged();
        }
        // Remembers the mode just applied, so the next refresh compares against it.
        vedeSeparato = separati;

        // The cast assumes the host activity is MainActivity; the report is skipped while the
        // fragment is detached.
        if (getActivity() != null){
            if (mContentItems.size() < 1) {
                ((MainActivity)getActivity()).noData();
            }else{
                ((MainActivity)getActivity()).siData();
            }
        }
    }
    /**
     * Reports data presence to MainActivity from the current list without reloading it.
     */
    public void seDati() {
        if (getActivity() != null){
            if (mContentItems.size() < 1) {
                ((MainActivity)getActivity()).noData();
            }else{
                ((MainActivity)getActivity()).siData();
            }
        }
    }

    private void setDati() {
        udid = "";
        Context m_context;
        m_context = DBAdapter.getInstance().getContext();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(m_context);
        udid = settings.getString("veicoloAttivo", "");
        SqlMezzo sqlMezzo = new SqlMezzo();
        dbMezzo = sqlMezzo.getMezzo(udid);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Refreshes on every resume, so a vehicle change or setting change made elsewhere shows up
     * when the user comes back.
     */
    @Override
    public void onResume() {
        super.onResume();
        rinfrescaDati();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "OnDestroy");
    }


}
