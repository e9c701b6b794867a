/*
 * Feeds a RecyclerView with a list of fuel card movements, in which the item at position 0 is
 * drawn with the header row layout and bound through bindIniziale, and every later item uses the
 * movement row layout and bindMovimento. getItemViewType picks the row kind, which both
 * onCreateViewHolder and onBindViewHolder depend on.
 */
package com.dorvano.myfuellog2.fuelcard;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.holders.FuelcardMovimentiHolder;
import com.dorvano.myfuellog2.oggetti.FuelcardMovimento;

import java.util.List;

public class FuelcardMovimentiRecyclerViewAdapter extends RecyclerView.Adapter<FuelcardMovimentiHolder> {

	static final int TYPE_HEADER = 0;
	static final int TYPE_CELL = 1;

	/**
	 * Holds the caller's list itself, so changes the caller makes to it appear only after the
	 * adapter is notified.
	 */
	List<FuelcardMovimento> contents;

	public FuelcardMovimentiRecyclerViewAdapter(List<FuelcardMovimento> items) {
		contents = items;
	}

	@Override
	public int getItemCount() {
		return contents.size();
	}

	@Override
	public FuelcardMovimentiHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

		FuelcardMovimentiHolder viewHolder = null;

		switch (viewType) {
			case TYPE_HEADER: {
				View itemView = LayoutInflater.
						from(viewGroup.getContext()).
						inflate(R.layout.row_fuelcard_mov_primo, viewGroup, false);

				viewHolder = new FuelcardMovimentiHolder(itemView) {
				};
				break;
			}
			case TYPE_CELL: {
				View itemView = LayoutInflater.
						from(viewGroup.getContext()).
						inflate(R.layout.row_fuelcard_movimento, viewGroup, false);

				viewHolder = new FuelcardMovimentiHolder(itemView) {

				};
				break;
			}
		}

		// getItemViewType returns only 0 or 1, so one of the two cases always assigns a holder.
		return viewHolder;
	}

	@Override
	public int getItemViewType(int position) {
		// For a three-item list, item 0 becomes the header and items 1 and 2 become movement rows;
		// an empty list shows no header.
		if (position == 0) {
			return TYPE_HEADER;
		} else {
			return TYPE_CELL;
		}
	}

	@Override
	public void onBindViewHolder(final FuelcardMovimentiHolder viewHolder, int position) {
		int type = getItemViewType(position);
		switch (type) {
			case TYPE_HEADER:
				FuelcardMovimento fuelcard = contents.get(position);
				viewHolder.bindIniziale(fuelcard);


				break;
			case TYPE_CELL:
				FuelcardMovimento movimento = contents.get(position);
				viewHolder.bindMovimento(movimento);

				break;
		}

	}

}
