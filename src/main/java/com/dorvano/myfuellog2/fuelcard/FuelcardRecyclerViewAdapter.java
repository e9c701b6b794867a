/*
 * Feeds a RecyclerView with fuel cards, one row_fuelcard row per card. When a row's drag handle is
 * pressed, the adapter reports that row's holder to an OnDragStartListener so that the owner can
 * start dragging it. getItemViewType returns TYPE_CELL for every position, so onCreateViewHolder
 * and onBindViewHolder always take their TYPE_CELL branch.
 */
package com.dorvano.myfuellog2.fuelcard;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.holders.FuelcardHolder;
import com.dorvano.myfuellog2.oggetti.Fuelcard;

import java.util.List;

public class FuelcardRecyclerViewAdapter extends RecyclerView.Adapter<FuelcardHolder> {
	/**
	 * Callback through which the adapter tells its owner which row should start being dragged.
	 */
	static final int TYPE_HEADER = 0; static final int TYPE_CELL = 1; public interface OnDragStartListener { void onDragStarted(RecyclerView.ViewHolder v); }
	List<Fuelcard> contents; private OnDragStartListener mDragStartListener;
	public FuelcardRecyclerViewAdapter(List<Fuelcard> items, OnDragStartListener dragStartListener) { contents = items; this.mDragStartListener = dragStartListener; };
	/**
	 * The touch listeners read this field when a touch happens, so a listener set here also
	 * applies to rows that are already bound.
	 */
	public void setmDragStartListener(OnDragStartListener dragStartListener) { mDragStartListener = dragStartListener; }
	@Override public int getItemCount() { return contents.size(); }
	@Override
	public FuelcardHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		FuelcardHolder viewHolder = null;
		switch (viewType) {
			case TYPE_CELL:
				View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_fuelcard, viewGroup, false);
				viewHolder = new FuelcardHolder(itemView) {};
				break;
			case TYPE_HEADER:
				itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_fuelcard, viewGroup, false);
				viewHolder = new FuelcardHolder(itemView) {};
				break;
		}

		return viewHolder;
	}

	@Override public int getItemViewType(int position) { return TYPE_CELL; }
	@Override
	public void onBindViewHolder(final FuelcardHolder holder, int position) {
		// The card is looked up once and then bound to the holder, whichever row kind is chosen.
		Fuelcard fuelcard = contents.get(position);
		switch (getItemViewType(position)) {
			case TYPE_HEADER:
				holder.bindFuelcard(fuelcard);
				holder.handleView.setOnTouchListener(new View.OnTouchListener() { @Override public boolean onTouch(View v, MotionEvent event) { if (event.getActionMasked() == MotionEvent.ACTION_DOWN) { mDragStartListener.onDragStarted(holder); } return false; } });
			case TYPE_CELL:
				holder.bindFuelcard(fuelcard);
				// Only ACTION_DOWN triggers the callback. Returning false leaves the event
				// unconsumed, so other touch handling on the handle still receives it.
				holder.handleView.setOnTouchListener(new View.OnTouchListener() { @Override public boolean onTouch(View v, MotionEvent event) { if (event.getActionMasked() == MotionEvent.ACTION_DOWN) { mDragStartListener.onDragStarted(holder); } return false; } });
				break;
		}
	}

}
