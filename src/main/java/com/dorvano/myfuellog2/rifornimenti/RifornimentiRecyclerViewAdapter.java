/*
 * Feeds a RecyclerView of refuelling rows from a list of DbConsumo. A row whose tab id is "T" is
 * drawn with the totals layout, and every other row uses one of the cell layouts chosen by
 * TabAdapter.tipoRowRifornimenti. Both kinds use RifornimentiHolder, built with the vehicle and
 * preferences given to the constructor, and binding is handed to its bindRifListaRif.
 */
package com.dorvano.myfuellog2.rifornimenti;

import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.holders.RifornimentiHolder;
import com.dorvano.myfuellog2.oggetti.DbConsumo;
import com.dorvano.myfuellog2.tabdb.DbMezzo;

import java.util.ArrayList;
import java.util.List;

public class RifornimentiRecyclerViewAdapter extends RecyclerView.Adapter<RifornimentiHolder> {

    private static final int TYPE_TOTAL = 0;
    private static final int TYPE_CELL = 1;

    /**
     * Never null, because a null list passed in is replaced by an empty one; getItemCount then
     * returns 0.
     */
    private List<DbConsumo> contents;

    DbMezzo dbMezzo;
    SharedPreferences variePreferenze;

    public RifornimentiRecyclerViewAdapter(List<DbConsumo> theContent, DbMezzo dbMe, SharedPreferences variePre) {
        if (theContent == null) {
            contents = new ArrayList<DbConsumo>();
        } else {
            contents = theContent;
        }
        dbMezzo = dbMe;
        variePreferenze = variePre;
    }

    @Override
    public int getItemViewType(int position) {
        // Null rows and rows with a null tab id count as cells, so only a non-null "T" id selects
        // the totals layout.
        if (contents.get(position) != null && contents.get(position).getTabId() != null &&
                contents.get(position).getTabId().equals("T")) {
            return TYPE_TOTAL;
        }

        return TYPE_CELL;
    }

    @Override
    public long getItemId(int pos) {
    	// The id is the hash of the row's tab id, so every row and its tab id are expected to be
    	// non-null here.
    	return contents.get(pos).getTabId().hashCode();
    }

    @Override
    public int getItemCount() {
        return contents.size();
    }

    @Override
    public RifornimentiHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        RifornimentiHolder holder = null;
        switch (viewType) {
            // I TOTALI
            case TYPE_TOTAL:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_rifornimento_total, parent, false);
                holder = new RifornimentiHolder(view, dbMezzo, variePreferenze) {};
                break;
             // LE CELLE
            case TYPE_CELL:
                // The value 0, and any value other than 1 or 2, uses the full row layout; 1 uses
                // the minimal layout and 2 the minimal layout with photo.
                if (TabAdapter.tipoRowRifornimenti == 0) {
                    view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.row_rifornimento, parent, false);
                } else if (TabAdapter.tipoRowRifornimenti == 1) {
                    view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.row_rifornimento_minimal, parent, false);
                } else if (TabAdapter.tipoRowRifornimenti == 2) {
                    view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.row_rifornimento_minimal_foto, parent, false);
                } else {
                    view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.row_rifornimento, parent, false);
                }

                // The empty braces create an anonymous subclass of RifornimentiHolder.
                holder = new RifornimentiHolder(view, dbMezzo, variePreferenze) {};
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RifornimentiHolder holder, int position) {
        int viewType = getItemViewType(position);
        DbConsumo vRow;

        switch (viewType) {
            case TYPE_TOTAL:
                vRow = contents.get(position);
                vRow.setTabId("T");
                holder.bindRifListaRif(vRow);
                break;
            case TYPE_CELL:
                holder.bindRifListaRif(contents.get(position));
                break;
        }
    }
}
