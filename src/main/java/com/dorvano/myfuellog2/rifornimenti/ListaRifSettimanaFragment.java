/*
 * Shows the active vehicle's refuelings grouped by a period type in a RecyclerView and reloads
 * them each time the fragment resumes. newInstance stores the period type, onCreate reads it,
 * onCreateView gets the shared preferences and onViewCreated loads the vehicle and builds the
 * first adapter over an empty list. rinfrescaDati then queries on a background thread, copies the
 * rows into the shared list on the main thread and either rebuilds or notifies the adapter. After
 * each reload the host activity is told whether there is any data.
 */
package com.dorvano.myfuellog2.rifornimenti;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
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
import com.dorvano.myfuellog2.oggetti.GruppoRifornimento;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;
import com.dorvano.myfuellog2.tabdb.SqlRif;
import com.dorvano.myfuellog2.util.RecyclerItemClickListener;
import com.github.florent37.materialviewpager.header.MaterialViewPagerHeaderDecorator;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.util.ArrayList;
import java.util.List;

public class ListaRifSettimanaFragment extends Fragment {
    private final String TAG = getClass().getSimpleName().toString();
    private View rootView;
    private View mFab;

    private boolean mFabIsShown;
    private String udid;
    /**
     * separati holds the latest preference value, while vedeSeparato and udidAdapter record the
     * flag and vehicle id the current adapter was built with, for comparison after each reload.
     */
    private boolean separati;
    private boolean vedeSeparato;
    private DbMezzo dbMezzo;
    /**
     * The same list instance is given to every adapter and is only cleared and refilled, never
     * reassigned, so notifyDataSetChanged on the existing adapter sees the new rows.
     */
    private List<GruppoRifornimento> mContentItems = new ArrayList<>();
    /**
     * Receives the query result on the background thread; it reaches mContentItems only in
     * onPostExecute, on the main thread.
     */
    private List<GruppoRifornimento> tempItems = new ArrayList<>();
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private SharedPreferences variePreferenze;
    private int periodo;
    private String udidAdapter;

    /**
     * Static, so all instances share one Toast; faiToast cancels the previous one first, so a new
     * message replaces the old one instead of queuing behind it.
     */
    private static Toast address;

    private void faiToast(String testo, int length) {
        if (address != null) {
            address.cancel();
        }
        address = Toast.makeText(getActivity(), testo, length);
        address.show();
    }

    /**
     * The period type goes into the arguments Bundle under "tipoPeriodo", which onCreate reads
     * back.
     */
    public static ListaRifSettimanaFragment newInstance(int numeroPeriodi) {
        ListaRifSettimanaFragment fragment = new ListaRifSettimanaFragment();
        Bundle args = new Bundle();
        args.putInt("tipoPeriodo", numeroPeriodi);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Recycler Veloce
        mRecyclerView = view.findViewById(R.id.recyclerView);
        mRecyclerView.setNestedScrollingEnabled(false);
        // The click callback is empty, so tapping a row does nothing here.
        mRecyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {}
                }));
        setDati();
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.addItemDecoration(new MaterialViewPagerHeaderDecorator());
        separati = false;
        if (variePreferenze.getBoolean("bifuel_separate_" + dbMezzo.getTabId(), false)) {
            separati = true;
            vedeSeparato = true;
        }
        mAdapter = new RifGruppoRecyclerViewAdapter(mContentItems, dbMezzo, separati, variePreferenze);
        mRecyclerView.setAdapter(mAdapter);
        udidAdapter = udid;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_lista_rif_settimana, container, false);
        variePreferenze = PreferenceManager.getDefaultSharedPreferences(getActivity());
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to period type 1 when the key is missing.
        periodo = getArguments().getInt("tipoPeriodo", 1);
    }

    /**
     * The mFabIsShown guard keeps repeated calls from restarting the animation, and cancel stops a
     * running hide before the 200 ms scale up to full size.
     */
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
     * Executed on the thread pool executor, so it can run alongside other AsyncTasks instead of
     * waiting behind them on the serial default.
     */
    public void rinfrescaDati() {
        // EXECUTE
        new AsyncTask<Integer, Void, Void>() {
            @Override
            protected Void doInBackground(Integer... params) {
                udid = "";
                // The active vehicle is read again on every reload, so a vehicle chosen elsewhere
                // appears when the fragment resumes.
                udid = variePreferenze.getString("veicoloAttivo", "");
                SqlMezzo sqlMezzo = new SqlMezzo();
                dbMezzo = sqlMezzo.getMezzo(udid);
                // PASSA IL TIPO DI PERIODO E TROVA TUTTI I RIFORNIMENTI
                SqlRif sqlRif = new SqlRif();
                tempItems = sqlRif.getArrayGruppoRif(periodo, udid);
                // Alimentazioni separate
                separati = variePreferenze.getBoolean("bifuel_separate_" + dbMezzo.getTabId(), false);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // The row view type depends on the separati flag and vehicle fixed in the adapter,
                // so a changed flag or vehicle needs a new adapter; otherwise a notify is enough.
                if (vedeSeparato != separati || !udid.equals(udidAdapter)) {
                    mContentItems.clear();
                    mContentItems.addAll(tempItems);
                    mAdapter = new RifGruppoRecyclerViewAdapter(mContentItems, dbMezzo, separati, variePreferenze);
                    mRecyclerView.setAdapter(mAdapter);
                } else {
                    mContentItems.clear();
                    mContentItems.addAll(tempItems);
                    mAdapter.notifyDataSetChanged();
                }
                vedeSeparato = separati;
                udidAdapter = udid;
                // The fragment may already be detached when the task finishes; the host is cast to
                // MainActivity to report whether there is data.
                if (getActivity() != null) {

                    if (mContentItems.size() < 1) {
                        ((MainActivity) getActivity()).noData();
                    } else {
                        ((MainActivity) getActivity()).siData();
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Reports data presence from the list already loaded, without querying again.
     */
    public void seDati() {
        if (getActivity() != null) {
            if (mContentItems.size() < 1) {
                ((MainActivity) getActivity()).noData();
            } else {
                ((MainActivity) getActivity()).siData();
            }
        }
    }

    private void setDati() {
        udid = "";
        udid = variePreferenze.getString("veicoloAttivo", "");
        SqlMezzo sqlMezzo = new SqlMezzo();
        dbMezzo = sqlMezzo.getMezzo(udid);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume reloads, so the list reflects changes made on other screens.
        rinfrescaDati();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "OnDestroy");
    }
}
