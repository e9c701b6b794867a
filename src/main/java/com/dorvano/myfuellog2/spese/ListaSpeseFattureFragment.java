/*
 * Shows the active vehicle's invoices as a vertical list and opens the invoice editor, either
 * empty from the floating button or on the tapped invoice by its tabId. onCreateView reads the
 * active vehicle id from the "veicoloAttivo" preference, loads the vehicle and finds the
 * empty-state text; onViewCreated then builds the list and calls rinfrescaSpese, which needs the
 * preferences and text view set up first. rinfrescaSpese refills the list shared with the adapter,
 * marks invoices that have photos and shows or hides the empty-state text. It runs on view
 * creation, on every resume and on a local "RINFRESCA_SPESE" broadcast.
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
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.oggetti.Fattura;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.dorvano.myfuellog2.tabdb.SqlManutenzione;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;
import com.dorvano.myfuellog2.util.RecyclerItemClickListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class ListaSpeseFattureFragment extends Fragment {



    ///// Lista
    private RecyclerView mRecyclerView;
    /**
     * A FattureRecyclerViewAdapter built over leFatture; rinfrescaSpese notifies it after every
     * reload.
     */
    private RecyclerView.Adapter mAdapter;
    /**
     * The same list instance is handed to the adapter, so reloads clear and refill it in place
     * instead of replacing it; item taps index into it by adapter position.
     */
    private ArrayList<Fattura> leFatture;
    private FloatingActionButton mFab;
    private TextView noData;


    /**
     * Loaded once in onCreateView for the vehicle active at that moment and passed to the adapter;
     * rinfrescaSpese does not reload it.
     */
    private DbMezzo dbMezzo;
    private SharedPreferences variePreferenze;
    private String udid;

    /**
     * Starts SpeseInserisciFattura with the invoice's "tabId" extra so the editor opens that
     * invoice; the floating button starts the same activity without the extra.
     */
    public void onParcheggioClicked(View itemView, Fattura objfattura) {

        Intent editActivity = new Intent(getActivity(),
                SpeseInserisciFattura.class);
        editActivity.putExtra("tabId", objfattura.getTabId());
        getActivity().startActivity(editActivity);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        final View rootView = inflater.inflate(R.layout.fragment_lista_fatture, container, false);

        variePreferenze = PreferenceManager
                .getDefaultSharedPreferences(getActivity());



        // Read here so the vehicle can be loaded before the adapter is created; rinfrescaSpese
        // reads the preference again on every reload.
        udid = variePreferenze.getString("veicoloAttivo", "");

        dbMezzo = new SqlMezzo().getMezzo(udid);


        noData = rootView.findViewById(R.id.no_data);



        mFab = rootView.findViewById(R.id.fab);
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TabAdapter.getInstance().attendi1secondo(mFab);

                Intent editActivity = new Intent(getActivity(),
                        SpeseInserisciFattura.class);

                getActivity().startActivity(editActivity);

            }
        });


        return rootView;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // ########   LISTA

        mRecyclerView = view.findViewById(R.id.recyclerView);




            // The position given by the listener is used directly as an index into leFatture,
            // which is the list the adapter displays.
            mRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(
                    getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    Fattura leFattura = leFatture
                            .get(position);
                    onParcheggioClicked(view, leFattura);
                }
            }));



        // Must exist before the adapter is created and before rinfrescaSpese runs, since both use
        // this instance.
        leFatture = new ArrayList<>();



        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setHasFixedSize(true);

        mAdapter = new FattureRecyclerViewAdapter(leFatture, dbMezzo);

        // Setting the view Adapter
        mRecyclerView.setAdapter(mAdapter);

        // First load; on first display onResume runs right after and reloads once more.
        rinfrescaSpese();



    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The receiver is registered on the DBAdapter context in onCreate and unregistered in
        // onDestroy.
        LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).registerReceiver(receiver,
                new IntentFilter("com.dorvano.myfuellog2.broadcast.LOCALE"));
    }

    /**
     * Reloads invoices for the currently active vehicle, sets photo flags, toggles the empty-state
     * text and redraws the whole list.
     */
    public void rinfrescaSpese() {


        // ricarica le spese

        udid = variePreferenze.getString("veicoloAttivo", "");

        ArrayList<Fattura> tempItems = new ArrayList<Fattura>();

        tempItems = new SqlManutenzione().getAllFatture(udid);

        // Refilled in place so the adapter, which keeps a reference to leFatture, sees the new
        // items.
        leFatture.clear();
        leFatture.addAll(tempItems);


        // Mi procuro l'elenco dei file per la galleria delle foto

        HashMap<String, Integer> hmap = new HashMap<>(20);

        File f = null;

        // Photo flags are updated only when the app's external files folder is available. Without
        // it, each invoice keeps the haFoto value it was loaded with.
        if (getContext().getExternalFilesDir(null) != null) {

            // Photos live under the app's external files folder in a "photos" subfolder.
            String path =  getContext().getExternalFilesDir(null) + File.separator + "photos" + File.separator;
            f = new File(path);

            File lefile[] = f.listFiles();


            // listFiles gives null when the path is not a readable folder; in that case, or when
            // the folder is empty, every invoice also keeps its loaded haFoto value.
            if (lefile != null && lefile.length > 0) {

                for (File fileUno : lefile) {

                    // Only names longer than 36 characters count, and the key is the text before
                    // the first dot, so "<tabId>.jpg" and "<tabId>.1.jpg" both give the key tabId;
                    // several photos of one invoice collapse into one map entry.
                    if (fileUno.getName().length() > 36) {
                        // Per chiave mi prendo il tab id
                        String chiave = fileUno.getName().split("\\.")[0];
                        hmap.put(chiave, 1);
                    }
                }


                // Each invoice gets haFoto true exactly when its tabId matches a file key, and
                // false otherwise.
                for (Fattura fatturaUna : leFatture) {
                    if (hmap.containsKey(fatturaUna.getTabId())) {
                        fatturaUna.setHaFoto(true);
                    } else {
                        fatturaUna.setHaFoto(false);
                    }
                }
            }  // Se ho almeno un file (letto)
        }



        // Prints a line per invoice to standard output, reading its line list size.
        for (Fattura unaFattura : leFatture) {
            System.out.println("Ecco " + unaFattura.getIcona() + " prezzoTot " +unaFattura.getImportoTotale() +" prezzo " + unaFattura.getImporto() + " quanti " + unaFattura.getLeRighe().size());
        }

        // The empty-state text is shown only when no invoice was loaded.
        if (leFatture.size() > 0) {
            noData.setVisibility(View.GONE);
        } else {
            noData.setVisibility(View.VISIBLE);
        }

        System.out.println("OK in notify");
        // Redraws every row, since the list was rebuilt as a whole.
        mAdapter.notifyDataSetChanged();
    }


    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Reloads on each resume so edits made in SpeseInserisciFattura show up when returning to
        // this screen.
        rinfrescaSpese();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        // Runs before super.onDestroy, so scroll listeners and the broadcast receiver are removed
        // while the view and context are still reachable.
        if (mRecyclerView != null) {
            mRecyclerView.clearOnScrollListeners();
        }
        if (receiver != null) {
            // Unregister the receiver when you don't need it any more
            LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).unregisterReceiver(receiver);
        }
        super.onDestroy();
    }

    /**
     * Questo receiver ci serve nel caso in cui una activity voglia notificarci di aggiornare le spese
     *
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        // Only the "RINFRESCA_SPESE" value of the TIPO extra triggers a reload; other values are
        // ignored.
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent

            String message = intent.getStringExtra("com.dorvano.myfuellog2.broadcast.TIPO");

            if (message.equals("RINFRESCA_SPESE")) {
                rinfrescaSpese();
            }

        }
    };
}
