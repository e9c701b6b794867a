/*
 * Binds a list of Parcheggio to ParcheggiHolder rows inflated from row_parcheggio and filled by
 * bindParcheggioLista. The list is held by reference, so changes made by the caller appear after a
 * notify call.
 */
package com.dorvano.myfuellog2.veicoli;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.holders.ParcheggiHolder;
import com.dorvano.myfuellog2.oggetti.Parcheggio;

import java.util.List;

public class ParcheggiRecyclerViewAdapter extends
		RecyclerView.Adapter<ParcheggiHolder> {

	static final int TYPE_HEADER = 0;
	static final int TYPE_CELL = 1;

	List<Parcheggio> contents;

	public ParcheggiRecyclerViewAdapter(List<Parcheggio> array) {
		this.contents = array;
	}

	@Override
	public int getItemViewType(int position) {
		// Every position reports TYPE_CELL, so onCreateViewHolder never takes the TYPE_HEADER
		// branch or reaches the null return with this adapter's types.
		return TYPE_CELL;
	}

	@Override
	public int getItemCount() {
		return contents.size();
	}

	@Override
	public ParcheggiHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		switch (viewType) {
		case TYPE_HEADER:
			View view = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.row_parcheggio, parent, false);
			return new ParcheggiHolder(view) {

			};
		case TYPE_CELL:
			View view1 = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.row_parcheggio, parent, false);
			return new ParcheggiHolder(view1) {

			};
		}
		return null;

	}

	@Override
	public void onBindViewHolder(ParcheggiHolder holder, int position) {
		// Only cell rows are bound; with every row being a cell, each position is filled from
		// contents.
		if (getItemViewType(position) == TYPE_CELL)
			holder.bindParcheggioLista(contents
					.get(position));

	}
}
