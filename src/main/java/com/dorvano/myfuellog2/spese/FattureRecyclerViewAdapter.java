/*
 * Binds a list of invoices to a RecyclerView. Each row is inflated from row_fattura and filled by
 * FattureHolder.bindFatturaLista, together with the vehicle given at construction. getItemViewType
 * returns TYPE_CELL for every position, so only the cell branches run.
 */
package com.dorvano.myfuellog2.spese;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.holders.FattureHolder;
import com.dorvano.myfuellog2.oggetti.Fattura;
import com.dorvano.myfuellog2.tabdb.DbMezzo;

import java.util.List;

public class FattureRecyclerViewAdapter extends RecyclerView.Adapter<FattureHolder> {
    static final int TYPE_HEADER = 0;
    static final int TYPE_CELL = 1;

    /**
     * Kept by reference, and count and positions read it directly, so a caller that changes the
     * list must notify the adapter.
     */
    List<Fattura> contents;
    private DbMezzo dbMezzo;

    public FattureRecyclerViewAdapter(List<Fattura> contents, DbMezzo dbMezzo) {
        this.contents = contents;
        this.dbMezzo = dbMezzo;
    }

    @Override
    public int getItemCount() {
        return contents.size();
    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_CELL;
    }

    /**
     * Each of the two known types inflates row_fattura with attachToRoot false and wraps it in an
     * anonymous FattureHolder subclass. Any other view type returns null.
     */
    @Override
    public FattureHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        System.out.println("Ecco qui uno");
        switch (viewType) {
            case TYPE_HEADER: {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                View view = inflater.inflate(R.layout.row_fattura, parent, false);
                return new FattureHolder(view) {
                };
            }
            case TYPE_CELL: {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                View view = inflater.inflate(R.layout.row_fattura, parent, false);
                return new FattureHolder(view) {
                };
            }
        }
        return null;
    }

    /**
     * The type is recomputed from the position and is always TYPE_CELL. Every holder is therefore
     * bound to the invoice at that position together with dbMezzo.
     */
    @Override
    public void onBindViewHolder(FattureHolder holder, int position) {
        int type = getItemViewType(position);
        switch (type) {
            case TYPE_HEADER: {
                break;
            }
            case TYPE_CELL: {
                System.out.println("Ecco qui due");
                holder.bindFatturaLista(contents.get(position), dbMezzo);
                break;
            }
        }
    }
}
