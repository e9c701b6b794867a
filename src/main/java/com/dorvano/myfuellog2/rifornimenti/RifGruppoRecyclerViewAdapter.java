/*
 * Binds grouped refueling rows to holders, picking a plain or a bifuel layout. The view type
 * depends only on the vehicle and the separated flag fixed at construction, so every row in one
 * adapter uses the same layout, and a changed flag needs a new adapter.
 */
package com.dorvano.myfuellog2.rifornimenti;

import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.holders.RifGruppoHolder;
import com.dorvano.myfuellog2.oggetti.GruppoRifornimento;
import com.dorvano.myfuellog2.tabdb.DbMezzo;

import java.util.List;

class RifGruppoRecyclerViewAdapter extends RecyclerView.Adapter<RifGruppoHolder> {
    private static final int TYPE_NORMAL = 1;
    private static final int TYPE_BIFUEL = 0;
    /**
     * Held by reference, not copied, so the caller can refill it in place and notify.
     */
    private List<GruppoRifornimento> contents;
    private DbMezzo dbMezzo;
    private boolean separati;
    private SharedPreferences variePreferenze;

    RifGruppoRecyclerViewAdapter(List<GruppoRifornimento> items, DbMezzo dbMezzo, boolean separati,
            SharedPreferences variePreferenze) {
        this.contents = items;
        this.dbMezzo = dbMezzo;
        this.separati = separati;
        this.variePreferenze = variePreferenze;
    }

    @Override
    public int getItemViewType(int position) {
        // The same for every position: bifuel only when the vehicle has a second fuel greater than
        // 0 and separation is on; with one fuel the separated flag has no effect.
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
    public RifGruppoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RifGruppoHolder viewHolder = null;
        switch (viewType) {
            case TYPE_NORMAL: {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_rifornimento_gruppo, parent,
                        false);
                // getItemViewType yields only these two values, so the switch always sets the
                // holder.
                viewHolder = new RifGruppoHolder(v, dbMezzo, variePreferenze) {};
                break;
            }
            case TYPE_BIFUEL: {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_rifornimento_gruppo_bifuel,
                        parent, false);
                viewHolder = new RifGruppoHolder(v, dbMezzo, variePreferenze) {};
                break;
            }
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final RifGruppoHolder holder, int pos) {
        final GruppoRifornimento item = contents.get(pos);
        // The type is computed again here so the bind method matches the layout inflated for it.
        switch (getItemViewType(pos)) {
            case TYPE_NORMAL:
                holder.bindRifSettimana(item);
                break;
            case TYPE_BIFUEL:
                holder.bindRifSettimanaBifuel(item);
                break;
        }
    }
}
