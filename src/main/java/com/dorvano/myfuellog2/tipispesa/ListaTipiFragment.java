/*
 * Lists the expense types of the active vehicle, whose id is stored under "veicoloAttivo" in the
 * default preferences. Tapping a type opens TipoSpesaActivity to edit it, and the floating button
 * opens it to create one. Both loading paths make sure a type with icon "mileage_repayment.png"
 * exists, registering one and reloading when it is missing. prendiTipiSpesa fills the list before
 * onViewCreated builds the first adapter. Later, a local broadcast of type RINFRESCA or
 * RINFRESCA_MEZZI calls rinfrescaTipiSpesa, which reloads into the same list and sets a new
 * adapter.
 */
package com.dorvano.myfuellog2.tipispesa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.myfuellog2.MyApplication;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.dorvano.myfuellog2.tabdb.DbTipoSpesa;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;
import com.dorvano.myfuellog2.tabdb.SqlTipoSpesa;
import com.dorvano.myfuellog2.tooltip.OnDismissListener;
import com.dorvano.myfuellog2.tooltip.Tooltip;
import com.dorvano.myfuellog2.util.RecyclerItemClickListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

public class ListaTipiFragment extends Fragment implements View.OnClickListener {
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    /**
     * Shared by the adapter and by the click listener, which looks items up by adapter position.
     * prendiTipiSpesa replaces the instance, while rinfrescaTipiSpesa refills it.
     */
    private List<DbTipoSpesa> mContentItems = new ArrayList<>();
    private String udid;
    /**
     * Active vehicle, reloaded on each list load; the floating button reads its id when it creates
     * a type.
     */
    private DbMezzo dbMezzo;
    private FloatingActionButton mFab;
    private SharedPreferences variePreferenze;

    //riceve evento che avvisa che il dato è salvato e bisogna riaggiornare elenco (rinfrescaTipiSpesa)

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context contesto, Intent intent) {

            // Only the two refresh types reload the list. Other types on the same action, such as
            // SCELTA_ICONA, are ignored.
            String tipo = intent.getStringExtra("com.dorvano.myfuellog2.broadcast.TIPO");
            if (tipo.equals("RINFRESCA_MEZZI") || tipo.equals("RINFRESCA")) {
                rinfrescaTipiSpesa();
            }
        }
    };

    public void onTipoClicked(DbTipoSpesa tipo) {

        // TIPO carries the DbTipoSpesa object itself, so the class must be storable as an intent
        // extra.
        Intent intent = new Intent(getActivity(), TipoSpesaActivity.class);
        intent.putExtra("TIPO", tipo);
        ActivityCompat.startActivity(getActivity(), intent, null);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);


        mRecyclerView = view.findViewById(R.id.recyclerView);
        mRecyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // Reads the field at click time, so it sees whichever list prendiTipiSpesa
                        // or rinfrescaTipiSpesa left there.
                        onTipoClicked(mContentItems.get(position));
                    }
                })
        );

        variePreferenze = PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance().getAppContext());

        mFab = view.findViewById(R.id.fab);
        // The tooltip shows while "drawer_6" holds a positive value. Dismissing it removes the
        // key, after which getInt returns the default 0 and the tooltip stays hidden.
        int balloon = variePreferenze.getInt("drawer_6", 0);
        if (balloon > 0) {
            new Tooltip.Builder(mFab)
                    .setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white))
                    .setCornerRadius(6f)
                    .setMargin(0)
                    .setCancelable(false)
                    .setGravity(Gravity.TOP)
                    .setDismissOnClick(false)
                    .setDrawableStart(R.drawable.ic_fiber_new_red_500_36dp)
                    .setOnDismissListener(new OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            variePreferenze.edit().remove("drawer_6").apply();
                        }
                    })
                    .show();
        }
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new type starts as init() leaves it, then gets the icon "NEW", is marked
                // active and is tied to the current vehicle. It is only opened in the editor here;
                // nothing is saved.
                DbTipoSpesa tipo = new DbTipoSpesa();
                tipo.init();
                tipo.setIcona("NEW");
                tipo.setAttivo(1);
                tipo.setMezzoId(dbMezzo.getTabId());
                onTipoClicked(tipo);
            }
        });

        // Must run before the adapter is built, since it replaces mContentItems and sets dbMezzo.
        prendiTipiSpesa();
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setHasFixedSize(true);
        mAdapter = new TipiRecyclerViewAdapter(mContentItems, dbMezzo);
        mRecyclerView.setAdapter(mAdapter);

        // The listener removes itself on its first call, so the 2000-pixel minimum height is
        // applied once, just before the first draw.
        mRecyclerView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {

                mRecyclerView.getViewTreeObserver().removeOnPreDrawListener(this);

                mRecyclerView.setMinimumHeight(2000);

                return true;
            }
        });
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_lista_tipi, container, false);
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
        // Paired with unregisterReceiver in onDestroy on the same context. Broadcasts arriving
        // before onViewCreated would find variePreferenze and mRecyclerView unset.
        LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).registerReceiver(receiver, new IntentFilter("com.dorvano.myfuellog2.broadcast.LOCALE"));

    }

    /**
     * Refreshes in place: clear and addAll keep the list instance the adapter and click listener
     * use. Relies on variePreferenze and mRecyclerView from onViewCreated.
     */
    public void rinfrescaTipiSpesa() {
        udid = "";


        // Reads the active vehicle again, so switching vehicles and then sending a refresh
        // broadcast loads the new vehicle's types.
        udid = variePreferenze.getString("veicoloAttivo", "");
        dbMezzo = new SqlMezzo().getMezzo(udid);

        SqlTipoSpesa tipoSpesaSql = new SqlTipoSpesa();
        // Same query as in prendiTipiSpesa, except that the second argument is true here.
        List<DbTipoSpesa> tipiSpesa = tipoSpesaSql.getAllTipoSpesa(udid, true, 1, false);
        //Devo registrare il rimborso?
        {
            boolean trovato = false;
            for (DbTipoSpesa dbTipoSpesa : tipiSpesa) {

                // Every returned type needs a non-null icon, because equals is called on it.
                if (dbTipoSpesa.getIcona().equals("mileage_repayment.png")) {
                    trovato = true;
                    break;
                }
            }
            if (!trovato) {
                MyApplication myApplication = MyApplication.getInstance();
                // Registers the mileage repayment type with 0.0 and 0, then queries again so the
                // new row is included.
                tipoSpesaSql.registraRimborsoChilometrico(myApplication.getAppContext(), udid, 0.0, 0, false);
                tipiSpesa = tipoSpesaSql.getAllTipoSpesa(udid, true, 1, false);
            }
        }

        mContentItems.clear();
        mContentItems.addAll(tipiSpesa);
        mAdapter = new TipiRecyclerViewAdapter(mContentItems, dbMezzo);
        mRecyclerView.setAdapter(mAdapter);
        // Unlike prendiTipiSpesa, descriptions are loaded on every refresh, not only after a
        // registration.
        tipoSpesaSql.prendiDescrizioniTipiSpesa(udid);


    }

    private void prendiTipiSpesa() {
        udid = "";
        // A local preferences object read from the activity's context; it hides the field of the
        // same name inside this method.
        SharedPreferences variePreferenze = PreferenceManager.getDefaultSharedPreferences(getActivity());
        udid = variePreferenze.getString("veicoloAttivo", "");
        dbMezzo = new SqlMezzo().getMezzo(udid);
        SqlTipoSpesa tipoSpesa = new SqlTipoSpesa();
        mContentItems = tipoSpesa.getAllTipoSpesa(udid, false, 1, false);
        //Devo registrare il rimborso?
        {
            boolean trovato = false;
            for (DbTipoSpesa dbTipoSpesa : mContentItems) {
                if (dbTipoSpesa.getIcona().equals("mileage_repayment.png")) {
                    trovato = true;
                    break;
                }
            }
            if (!trovato) {
                MyApplication myApplication = MyApplication.getInstance();
                tipoSpesa.registraRimborsoChilometrico(myApplication.getAppContext(), udid, 0.0, 0, false);
                mContentItems = tipoSpesa.getAllTipoSpesa(udid, false, 1, false);
                // Descriptions are loaded here only when the repayment type had to be created.
                tipoSpesa.prendiDescrizioniTipiSpesa(udid);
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
    public void onDetach() {
        super.onDetach();
    }


    @Override
    public void onDestroy() {
        // Guarded because the fragment can be destroyed without its view ever being created.
        if (mRecyclerView != null)
            mRecyclerView.clearOnScrollListeners();
        if (receiver != null) {
            LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).unregisterReceiver(receiver);
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        System.out.println("ListaVeicoliFragent Cliccato");
    }
}
