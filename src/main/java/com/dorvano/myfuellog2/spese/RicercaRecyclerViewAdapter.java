/*
 * Feeds a list of SearchObject results to RicercaHolder rows. Items whose tabId is "T" get the
 * total view type and all others the cell type, but both types inflate the same row_ricerca layout
 * and bind through bindRicerca with their position.
 */
package com.dorvano.myfuellog2.spese;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.holders.RicercaHolder;
import com.dorvano.myfuellog2.oggetti.SearchObject;

import java.util.List;

public class RicercaRecyclerViewAdapter extends RecyclerView.Adapter<RicercaHolder> {
    static final int TYPE_TOTAL = 0;
    /**
     * Type of normal cell, because we have total count for the top of page + item cells.
     */
    static final int TYPE_CELL = 1;
    /**
     * Held by reference; the caller's list is what the adapter counts and binds.
     */
    List<SearchObject> contents;
    private long position;

    public void setPosition(long position) {
        this.position = position;
    }

    public long getPosition() {
        return position;
    }

    public RicercaRecyclerViewAdapter(List<SearchObject> contents) {
        this.contents = contents;
    }

    @Override
    public int getItemViewType(int position) {

        // Each check guards the next: a null item or null tabId falls through to TYPE_CELL, so
        // only a non-null item with tabId exactly "T" is a total row.
        if (contents.get(position) != null && contents.get(position).getTabId() != null && contents.get(position).getTabId().equals("T")) {
            return TYPE_TOTAL;
        } else {

            return TYPE_CELL;
        }

    }

    @Override
    public int getItemCount() {
        return contents.size();
    }

    @Override
    public RicercaHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        switch (viewType) {
            case TYPE_TOTAL:
                View rowEni = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_ricerca, parent, false);
                // Both view types build the same holder over the same layout, so total and normal
                // rows differ only in what bindRicerca shows.
                return new RicercaHolder(rowEni) {};
            case TYPE_CELL:
                View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_ricerca, parent, false);
                return new RicercaHolder(row) {};
            default:
                // Not reached, since getItemViewType returns only TYPE_TOTAL or TYPE_CELL.
                return null;
        }
    }

    @Override
    public void onViewRecycled(RicercaHolder holder) {
        // Clears any long-click listener so a reused row does not keep the one set for its
        // previous item.
        holder.itemView.setOnLongClickListener(null);
        super.onViewRecycled(holder);
    }

    @Override
    public void onBindViewHolder(RicercaHolder holder, final int position) {


        holder.bindRicerca(contents.get(position), position);
    }







}
