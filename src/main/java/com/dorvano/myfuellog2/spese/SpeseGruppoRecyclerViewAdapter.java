/*
 * Shows a list of DbRaggruppamentoSpesa groups, one row_spese_gruppo row each. Every position is
 * reported as a cell, and each row is bound by SpeseGruppoHolder, which gets the vehicle passed in
 * at construction.
 */
package com.dorvano.myfuellog2.spese;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.holders.SpeseGruppoHolder;
import com.dorvano.myfuellog2.oggetti.DbRaggruppamentoSpesa;
import com.dorvano.myfuellog2.tabdb.DbMezzo;

import java.util.List;

public class SpeseGruppoRecyclerViewAdapter extends RecyclerView.Adapter<SpeseGruppoHolder> {
    static final int TYPE_HEADER = 0;
    /**
     * Type of normal cell.
     */
    static final int TYPE_CELL = 1;
    /**
     * Held by reference, so the owning fragment can refill the list and call notifyDataSetChanged.
     */
    List<DbRaggruppamentoSpesa> contents;


    /**
     * Given to every holder when it is created; replacing it later does not affect holders already
     * built.
     */
    DbMezzo dbMezzo;

    public SpeseGruppoRecyclerViewAdapter(List<DbRaggruppamentoSpesa> contents, DbMezzo dbMezzo) {
        this.contents = contents;
        this.dbMezzo = dbMezzo;

    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 falls into the default branch as well, so the header type is never returned.
        switch (position) {
            case 0:
            default:
                // Every position is shown as a cell
                return TYPE_CELL;
        }
    }

    @Override
    public int getItemCount() {
        return contents.size();
    }

    @Override
    public SpeseGruppoHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        switch (viewType) {
            case TYPE_HEADER:
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_spese_gruppo, parent, false);
                return new SpeseGruppoHolder(v, dbMezzo) {};
            case TYPE_CELL:
                View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_spese_gruppo, parent, false);
                return new SpeseGruppoHolder(row, dbMezzo) {};
            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(SpeseGruppoHolder holder, final int position) {

        // Only cell rows are bound, which covers every position since getItemViewType returns only
        // TYPE_CELL.
        switch (getItemViewType(position)) {


            case TYPE_CELL:
                holder.bindGruppoSpesa(contents.get(position));
                break;

        }
    }








}
