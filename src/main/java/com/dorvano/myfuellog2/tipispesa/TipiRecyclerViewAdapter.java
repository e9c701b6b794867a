/*
 * Turns a list of DbTipoSpesa items into RecyclerView rows. Each row is inflated from
 * row_tipo_spesa and wrapped in a TipiHolder that also gets the DbMezzo passed to the constructor.
 * Since getItemViewType reports TYPE_CELL for every position, each row is filled by bindTipoLista
 * with the item at its position.
 */
package com.dorvano.myfuellog2.tipispesa;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.holders.TipiHolder;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.dorvano.myfuellog2.tabdb.DbTipoSpesa;

import java.util.List;

public class TipiRecyclerViewAdapter extends RecyclerView.Adapter<TipiHolder> {

    final static int TYPE_HEADER = 0;
    final static int TYPE_CELL = 1;
    /**
     * Kept by reference; its size is the item count, so the list must not be null.
     */
    List<DbTipoSpesa> contents;
    DbMezzo dbMezzo;

    public TipiRecyclerViewAdapter(List<DbTipoSpesa> content,DbMezzo dbMezzo) {
        this.contents = content;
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
    @Override
    public TipiHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case TYPE_HEADER: {
                View itemHeader = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_tipo_spesa, parent, false);
                // Each branch builds an anonymous TipiHolder subclass over the same layout and
                // DbMezzo.
                return new TipiHolder(itemHeader,dbMezzo) { };
            }
            case TYPE_CELL: {
                View itemCell = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_tipo_spesa, parent, false);
                return new TipiHolder(itemCell,dbMezzo) { };
            }
        }
        return null;
    }

    @Override
    public void onBindViewHolder(TipiHolder holder, int position ) {
        // This check always passes, because every position reports TYPE_CELL.
        if(getItemViewType(position) == TYPE_CELL) {
            holder.bindTipoLista(contents.get(position));
        }
    }
}
