/*
 * Binds per-brand fuel consumption rows to holders for a vehicle. A view type is still computed
 * from the vehicle's second fuel and the separated flag, but both branches inflate the same row
 * layout, build the same holder and bind it the same way. The only effect of the type is that
 * RecyclerView keeps holders of the two types in separate pools.
 */
package com.dorvano.myfuellog2.rifornimenti;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.holders.RifMarcheHolder;
import com.dorvano.myfuellog2.oggetti.MarcheBenzinaConsumo;
import com.dorvano.myfuellog2.tabdb.DbMezzo;

import java.util.List;

class RifMarcheRecyclerViewAdapter extends RecyclerView.Adapter<RifMarcheHolder> {
    private static final int TYPE_NORMAL = 1;
    private static final int TYPE_BIFUEL = 0;
    /**
     * Kept by reference, so changes to the caller's list appear after a notify.
     */
    private List<MarcheBenzinaConsumo> contents;
    private DbMezzo dbMezzo;
    private boolean separati;

    RifMarcheRecyclerViewAdapter(List<MarcheBenzinaConsumo> contents, DbMezzo dbMezzo,
            boolean separati) {
        this.contents = contents;
        this.dbMezzo = dbMezzo;
        this.separati = separati;
    }

    @Override
    public int getItemViewType(int position) {
        // Constant across positions, as it reads only adapter state fixed in the constructor.
        if (dbMezzo.getAlimentazione2() > 0 && separati)
            return TYPE_BIFUEL;
        else
            return TYPE_NORMAL;
    }

    @Override
    public int getItemCount() {
        return contents.size();
    }

    @Override
    public RifMarcheHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RifMarcheHolder viewHolder = null;
        switch (viewType) {
            case TYPE_NORMAL: {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_rifornimento_marca, parent,
                        false);
                viewHolder = new RifMarcheHolder(v, dbMezzo) {};
                break;
            }
            case TYPE_BIFUEL: {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_rifornimento_marca, parent,
                        false);
                viewHolder = new RifMarcheHolder(v, dbMezzo) {};
                break;
            }
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final RifMarcheHolder holder, int pos) {
        final MarcheBenzinaConsumo item = contents.get(pos);
        // Binds without checking the view type, which is correct because both types use the same
        // layout.
        holder.bindRifMarche(item);
    }
}
