/*
 * Lists the stored vehicles (DbMezzo from SqlMezzo) in a RecyclerView. A row tap opens
 * VeicoloDettaglioActivity with that vehicle, and the FAB opens it with null for a new one.
 * Dragging, started by the adapter through onDragStarted, swaps two rows and passes the pair to
 * ScambiaVeicoliTask, which swaps their stored order. A local broadcast whose TIPO is exactly
 * "RINFRESCA_MEZZI" reloads the list. The preference "veicoloModifica" holds the vehicle being
 * edited: the tapped vehicle's tab id, empty for a new one, or the first vehicle when it is unset.
 */
package com.dorvano.myfuellog2.veicoli;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.myfuellog2.MainActivity;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;
import com.dorvano.myfuellog2.util.RecyclerItemClickListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ListaVeicoliFragment extends Fragment implements
		VeicoliRecyclerViewAdapter.OnDragStartListener, View.OnClickListener {

	/**
	 * prendiVeicoli replaces this list before the adapter is built. After that it is only cleared
	 * and refilled, because the adapter keeps this same reference.
	 */
	private List<DbMezzo> mContentItems = new ArrayList<DbMezzo>();
	private RecyclerView mRecyclerView;
	private RecyclerView.Adapter mAdapter;
	private MainActivity mainActivity;
	private SharedPreferences variePreferenze;
	/**
	 * Holds the pair swapped by the latest onMove, which onMoved then passes to the background
	 * task.
	 */
	private DbMezzo[] lista;
	private FloatingActionButton mFab;
	private ItemTouchHelper ith;
	ItemTouchHelper.Callback _ithCallback = new ItemTouchHelper.Callback() {
		@Override
		public int getMovementFlags(RecyclerView recyclerView,
				RecyclerView.ViewHolder viewHolder) {
			// Drag is allowed in all four directions. No swipe flags are given, and
			// isItemViewSwipeEnabled also returns false.
			return makeFlag(ItemTouchHelper.ACTION_STATE_DRAG, ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.START | ItemTouchHelper.END
			);
		}

		@Override
		public boolean isLongPressDragEnabled() {
			// Long press does not start a drag; drags start only through onDragStarted.
			return false;
		}

		@Override
		public boolean onMove(RecyclerView recyclerView,
				RecyclerView.ViewHolder viewHolder,
				RecyclerView.ViewHolder target) {

			// A negative adapter position means the target row is no longer bound to an item, so
			// the move is refused.
			if (target.getAdapterPosition() < 0)
				return false;
			// The pair is captured before the swap: lista[0] is the dragged vehicle and lista[1]
			// is the one it passes.
			lista = new DbMezzo[2];
			lista[0] = mContentItems.get(viewHolder.getAdapterPosition());
			lista[1] = mContentItems.get(target.getAdapterPosition());
			Collections.swap(mContentItems, viewHolder.getAdapterPosition(),
					target.getAdapterPosition());
			mAdapter.notifyItemMoved(viewHolder.getAdapterPosition(),
					target.getAdapterPosition());
			return true;
		}

		@Override
		public void onMoved(RecyclerView recyclerView,
				RecyclerView.ViewHolder viewHolder, int fromPos,
				RecyclerView.ViewHolder target, int toPos, int x, int y) {
			super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x,
					y);
			// onMoved runs after each onMove that returns true, so a drag across several rows
			// starts one task per step, each swapping one pair.
			new ScambiaVeicoliTask(getActivity()).execute(new DbMezzo[][]{lista});
		}

		@Override
		public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

		}

		@Override
		public boolean isItemViewSwipeEnabled() {
			return false;
		}
	};
	/**
	 * Static so that a new toast cancels the one still showing instead of queueing behind it.
	 */
	private static Toast address;

	private void faiToast(String text, int durata) {
		if (address != null)
			address.cancel();
		address = Toast.makeText(mainActivity, text, durata);
		address.show();
	}

	/**
	 * A null item means a new vehicle; itemView is not read.
	 */
	public void onMezzoClicked(View itemView, DbMezzo item) {
		Intent intent = new Intent(getActivity(),
				VeicoloDettaglioActivity.class);
		intent.putExtra("VEICOLO", item);
		ActivityCompat.startActivity(getActivity(), intent, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mFab = (FloatingActionButton) view.findViewById(R.id.fab);
		mFab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The preference is cleared before opening the detail screen for a new vehicle.
				variePreferenze.edit().putString("veicoloModifica", "").apply();
				onMezzoClicked(view, null);

			}
		});

		mRecyclerView = (RecyclerView) view
				.findViewById(R.id.recyclerView);


		mRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(
				getActivity(),
				new RecyclerItemClickListener.OnItemClickListener() {

					@Override
					public void onItemClick(View view, int pos) {

						// Taps on a position past the end of the list, for example after a reload
						// shrank it, are ignored.
						if (mContentItems.size() > pos) {
							variePreferenze
									.edit()
									.putString("veicoloModifica",
											mContentItems.get(pos).getTabId())
									.apply();
							onMezzoClicked(view, mContentItems.get(pos));
						}
					}
				}));

		// Must run before the adapter is created, because it replaces mContentItems. It also reads
		// variePreferenze, which onCreateView sets earlier in the lifecycle.
		prendiVeicoli();

		LinearLayoutManager llm = new LinearLayoutManager(getActivity());
		mRecyclerView.setLayoutManager(llm);
		mRecyclerView.setHasFixedSize(false);

		mAdapter = new VeicoliRecyclerViewAdapter(mContentItems, this);
		mRecyclerView.setAdapter(mAdapter);

		ith = new ItemTouchHelper(_ithCallback);
		ith.attachToRecyclerView(mRecyclerView);
		// Runs once at the first draw: the listener removes itself, then sets a minimum height of
		// 2000 pixels.
		mRecyclerView.getViewTreeObserver().addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener() {
					@Override
					public boolean onPreDraw() {
						mRecyclerView.getViewTreeObserver()
								.removeOnPreDrawListener(this);
						mRecyclerView.setMinimumHeight(2000);
						return true;
					}
				});

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		mainActivity = (MainActivity) getActivity();
		View v = inflater.inflate(R.layout.fragment_lista_veicoli, container,
				false);

		variePreferenze = PreferenceManager
				.getDefaultSharedPreferences(getActivity());

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mainActivity = (MainActivity) getActivity();
		variePreferenze = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		// Registered in onCreate and unregistered in onDestroy through the same DBAdapter context,
		// so both calls reach the same LocalBroadcastManager.
		LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext())
				.registerReceiver(receiver,
						new IntentFilter("com.dorvano.myfuellog2.broadcast.LOCALE"));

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

		if (mRecyclerView != null) {
			mRecyclerView.clearOnScrollListeners();
		}

		if (receiver != null)
			LocalBroadcastManager.getInstance(
					DBAdapter.getInstance().getContext()).unregisterReceiver(
					receiver);
		super.onDestroy();

	}

	/**
	 * Reloads from the database without calling ordinaiMezzi and refills the existing list in
	 * place, then redraws all rows.
	 */
	public void rinfrescaVeicoli() {
		SqlMezzo sqlMezzo = new SqlMezzo();
		ArrayList<DbMezzo> mezzi = sqlMezzo.getAllMezzi(false, true);
		mContentItems.clear();
		mContentItems.addAll(mezzi);
		mAdapter.notifyDataSetChanged();

	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String tipo = intent.getStringExtra("com.dorvano.myfuellog2.broadcast.TIPO");
			if (tipo.equals("RINFRESCA_MEZZI")) {
				rinfrescaVeicoli();
			}
		}
	};

	/**
	 * Asks SqlMezzo to order the vehicles, then loads them. If the preference is empty and any
	 * vehicle exists, the first vehicle's tab id becomes the one being edited.
	 */
	private void prendiVeicoli() {
		SqlMezzo sqlMezzo = new SqlMezzo();
		sqlMezzo.ordinaiMezzi();
		mContentItems = sqlMezzo.getAllMezzi(false, true);
		String veicolo = variePreferenze.getString("veicoloModifica", "");
		if (mContentItems.size() > 0) {
			if (veicolo.equals("")) {
				variePreferenze.edit()
						.putString("veicoloModifica", mContentItems.get(0).getTabId())
						.apply();

			}
		}

	}

	@Override
	public void onDragStarted(RecyclerView.ViewHolder holder) {
		// Called by the adapter's drag handle; this is the only way a drag begins.
		ith.startDrag(holder);
	}

	@Override
	public void onClick(View view) {
		System.out.println("ListaVeicoliFragent Cliccato");

	}
}
