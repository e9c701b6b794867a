/*
 * Shows the active vehicle's expenses grouped by period, and a tap on a group opens
 * DialogFragmentSpesePie for it. onCreate reads the arguments: period type, optional expense-type
 * filter, date range and text filter. onCreateView builds the list and calls rinfrescaDati, which
 * queries SqlManutenzione, groups the result with getSpesePeriodo and refills the list shared with
 * the adapter. A local "RINFRESCA_SPESE" broadcast reruns it, and the visibility flag set by
 * setUserVisibleHint decides whether MainActivity is told there is data or none.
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

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.myfuellog2.MainActivity;
import com.dorvano.myfuellog2.MyApplication;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.oggetti.DbRaggruppamentoSpesa;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.tabdb.DbManutenzione;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.dorvano.myfuellog2.tabdb.SqlManutenzione;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;
import com.dorvano.myfuellog2.util.RecyclerItemClickListener;
import com.github.florent37.materialviewpager.header.MaterialViewPagerHeaderDecorator;

import java.util.ArrayList;
import java.util.List;

public class ListaSpeseGruppoFragment extends Fragment {




    ///// Lista
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    /**
     * Shared with SpeseGruppoRecyclerViewAdapter and refilled in place, so the adapter always
     * reads this instance.
     */
    private List<DbRaggruppamentoSpesa> mContentItems = new ArrayList<>();
    private List<DbRaggruppamentoSpesa> tempItems = new ArrayList<>();

    private String udid;
    private DbMezzo dbMezzo;

    /**
     * Set by setUserVisibleHint; rinfrescaDati calls MainActivity's noData or siData only while it
     * is true.
     */
    boolean visibile = false;

    /**
     * Period type from the "tipoPeriodo" argument, default 2, used for grouping and passed to the
     * pie dialog.
     */
    private int periodo;
    private String[] filtroSpese;
    private String filtraTextString;

    private static int sPeriodo;
    private static String[] sFiltroSpese;
    /**
     * The date bounds are static, so every instance reads the values set by whichever instance
     * last ran onCreate; 0 means no bound.
     */
    private static long dataDaFiltroValue;
    private static long dataAFiltroValue;
    private static String sFiltraTextString;


    private SharedPreferences variePreferenze;



    public ListaSpeseGruppoFragment() {

    }


    /**
     * Creates the fragment with no arguments; the caller must set the arguments bundle before it
     * is added, because onCreate reads it without a null check.
     */
    public static ListaSpeseGruppoFragment newInstance() {

        ListaSpeseGruppoFragment fragment = new ListaSpeseGruppoFragment();
        return fragment;
    }



    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);


        variePreferenze = PreferenceManager
                .getDefaultSharedPreferences(MyApplication.getInstance().getAppContext());

        // Read once here; rinfrescaDati keeps using this value rather than reading the preference
        // again.
        udid = variePreferenze.getString("veicoloAttivo", "");


        final View rootView = inflater.inflate(R.layout.fragment_lista_spese_gruppo, container, false);

        // ########   LISTA

        mRecyclerView = rootView.findViewById(R.id.recyclerView);

        dbMezzo = new SqlMezzo().getMezzo(udid);






        // The position indexes mContentItems, the list the adapter displays; the dialog gets this
        // fragment's period type with the chosen group.
        mRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(
                getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {


                DbRaggruppamentoSpesa raggr = mContentItems
                        .get(position);

                // Apro il dialog del raggruppamento scelto
                DialogFragmentSpesePie dialogFragmentGrafico = DialogFragmentSpesePie.newInstance();
                dialogFragmentGrafico.setPeriodo(periodo);
                dialogFragmentGrafico.setRaggruppamentoSpesa(raggr);
                dialogFragmentGrafico.show(getFragmentManager(), "fragmentDialog");


            }
        }));



        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setHasFixedSize(false);

        // Adds the MaterialViewPager header decoration to the list.
        mRecyclerView.addItemDecoration(new MaterialViewPagerHeaderDecorator());



        mAdapter = new SpeseGruppoRecyclerViewAdapter(mContentItems, dbMezzo);

        // Setting the view Adapter
        mRecyclerView.setAdapter(mAdapter);

        // Runs after the adapter is set, since rinfrescaDati notifies mAdapter.
        rinfrescaDati();


        return rootView;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Recupero il tipo di periodo
        Bundle bundle = getArguments();


        // Falls back to period type 2 when the argument is missing.
        periodo = bundle.getInt("tipoPeriodo", 2);

        // Filtro
        if (bundle.getStringArray("filtroSpese") != null) {
            filtroSpese = bundle.getStringArray("filtroSpese");
            sFiltroSpese = filtroSpese;
        }

        // Date
        dataDaFiltroValue = bundle.getLong("dataDaFiltroValue", 0L);
        dataAFiltroValue = bundle.getLong("dataAFiltroValue",  0L);

        // Filtro testo
        filtraTextString = getArguments().getString("filtra_text");


        // Registered here and unregistered in onDestroyView, both on the DBAdapter context.
        LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).registerReceiver(receiver,
                new IntentFilter("com.dorvano.myfuellog2.broadcast.LOCALE"));

    }


    /**
     * Records only whether the page is visible to the user; the data is not reloaded here.
     */
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);

        System.out.println("Visibile lista visibile=" + visible + " size=" + mContentItems.size());
        if (visible) {

            this.visibile = true;

        }else {
            this.visibile = false;
        }

    }

    public void seVediDati() {
    }


    /**
     * Loads the expenses for the vehicle with the active filters, groups them by period and
     * refreshes the list.
     */
    public void rinfrescaDati() {

        // Expense type from the "pref_fuel_expense" preference, default "t", passed to both the
        // query and the grouping.
        String tipoSpesa = variePreferenze.getString("pref_fuel_expense", "t");

        dbMezzo = new SqlMezzo().getMezzo(udid);

        tempItems = new ArrayList<>();

        SqlManutenzione sqlManutenzione = new SqlManutenzione();

        ArrayList<DbManutenzione> elencoSpesePeriodo;

        // With no expense-type filter the plain query is used; otherwise the filtered one gets the
        // same text and date limits.
        if (filtroSpese == null) {
            elencoSpesePeriodo = sqlManutenzione.getAllManutenzione(udid, false, false, tipoSpesa, filtraTextString, dataDaFiltroValue, dataAFiltroValue);
        } else {
            elencoSpesePeriodo = sqlManutenzione.getAllSpeseFiltrate(udid, filtroSpese, filtraTextString, dataDaFiltroValue, dataAFiltroValue);
        }

        // True when any filter is set: with empty or null text, both dates 0 and no type filter it
        // is false, while a text of "oil" alone makes it true.
        boolean filtroAttivo = (((filtraTextString != null && !filtraTextString.equals(""))) || dataDaFiltroValue != 0L || dataAFiltroValue != 0L || filtroSpese != null );

        tempItems = sqlManutenzione.getSpesePeriodo(udid, periodo, filtroSpese, elencoSpesePeriodo, tipoSpesa, filtroAttivo, dataDaFiltroValue, dataAFiltroValue);


        // Cleared and refilled rather than replaced, so the adapter's reference stays valid.
        mContentItems.clear();
        mContentItems.addAll(tempItems);


        mAdapter.notifyDataSetChanged();

        // MainActivity is told about empty or non-empty data only when this page is visible and
        // still attached, and the activity is cast to MainActivity.
        if (visibile) {
            if (getActivity() != null) {
                if (mContentItems.size() < 1) {
                    ((MainActivity) getActivity()).noData();
                } else {
                    ((MainActivity) getActivity()).siData();
                }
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
    public void onDestroyView() {
        super.onDestroyView();

        // Unregisters in onDestroyView, matching the registration made in onCreate.
        if (receiver != null) {
            // Unregister the receiver when you don't need it any more
            LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).unregisterReceiver(receiver);
        }

    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {

            String tipoComando = intent.getStringExtra("com.dorvano.myfuellog2.broadcast.TIPO");

            // Only "RINFRESCA_SPESE" in the TIPO extra triggers a reload.
            if (tipoComando.equals("RINFRESCA_SPESE")) {
                rinfrescaDati();
            }

        }
    };

}
