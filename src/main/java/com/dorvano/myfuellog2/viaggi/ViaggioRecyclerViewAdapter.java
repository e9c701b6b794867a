/*
 * Supplies the rows of one trip's list of stops (TappaViaggio), choosing among five layouts from
 * each stop's type fields. The totals row is filled through ViaggioHolder.bindTotaliLista and
 * every other kind through bindTappaLista. Here the four non-total kinds differ only in the layout
 * inflated for them. The DbMezzo given to the constructor is passed to each holder as it is
 * created.
 */
package com.dorvano.myfuellog2.viaggi;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.holders.ViaggioHolder;
import com.dorvano.myfuellog2.oggetti.TappaViaggio;
import com.dorvano.myfuellog2.tabdb.DbMezzo;

import java.util.List;

public class ViaggioRecyclerViewAdapter extends RecyclerView.Adapter<ViaggioHolder> {

    /**
     * View type codes: getItemViewType maps stop fields to them, and onCreateViewHolder maps them
     * to layouts.
     */
    static final int TYPE_TOTALI = 0;
    static final int TYPE_CELL = 1;
    static final int TYPE_IN_VIAGGIO = 2;
    static final int TYPE_IN_SPESA = 3;
    static final int TYPE_IN_SPESA_SWIPE = 4;
    DbMezzo dbMezzo;
    List<TappaViaggio> contents;


    public ViaggioRecyclerViewAdapter(List<TappaViaggio> contents, DbMezzo dbMezzo) {
        this.contents = contents;
        this.dbMezzo = dbMezzo;
    }

    @Override
    public int getItemViewType(int position) {

        // The checks run in order, so a tipoTappa of 9999 is a totals row whatever its other
        // fields. A tipoTappa of 102 counts as in-trip only with sottoTipo 1; otherwise it is a
        // plain cell.
        if (this.contents.get(position).getTipoTappa() == 9999) {
            return TYPE_TOTALI;
        } else if (this.contents.get(position).getTipoTappa() == 102
                && this.contents.get(position).getSottoTipo() == 1) {
            return TYPE_IN_VIAGGIO;
        } else if (this.contents.get(position).getTipoTappa() == 120) {
            // A stop of type 120 whose accettatoSpesa is 0 gets the swipe layout, and any other
            // value gets the plain expense layout; for example, accettatoSpesa 1 yields
            // TYPE_IN_SPESA and row_tappa_viaggio_spesa.
            if (this.contents.get(position).getAccettatoSpesa() == 0) {
                return TYPE_IN_SPESA_SWIPE;
            } else {
                return TYPE_IN_SPESA;
            }
        }
        return TYPE_CELL;

    }

    @Override
    public long getItemId(int position) {
        // The id's hash, or for a stop with no id the hash of its dataTappa as text, is widened
        // from int to long; equal ids therefore give equal item ids.
        TappaViaggio r = contents.get(position);
        int hashCode = 0;
        if (r.getId() == null) {
            hashCode = ("" + r.getDataTappa()).hashCode();
        } else {
            hashCode = r.getId().hashCode();
        }
        return hashCode;
    }

    @Override
    public int getItemCount() {
        return contents.size();
    }

    @Override
    public ViaggioHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        switch (viewType) {
            case TYPE_TOTALI:
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_tappa_viaggio_totali, parent, false);
                return new ViaggioHolder(view, dbMezzo) {
                };

            case TYPE_IN_SPESA_SWIPE:
                View view1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_tappa_viaggio_spesa_swipe, parent, false);
                return new ViaggioHolder(view1, dbMezzo) {
                };

            case TYPE_IN_SPESA:
                View view2 = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_tappa_viaggio_spesa, parent, false);
                return new ViaggioHolder(view2, dbMezzo) {
                };

            case TYPE_IN_VIAGGIO:
                View view3 = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_tappa_viaggio_in_viaggio, parent, false);
                return new ViaggioHolder(view3, dbMezzo) {
                };

            case TYPE_CELL:
                View view4 = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_tappa_viaggio_generico, parent, false);
                return new ViaggioHolder(view4, dbMezzo) {
                };
        }

        return null;
    }


    @Override
    public void onBindViewHolder(final ViaggioHolder holder, int position) {

        if (getItemViewType(position) == TYPE_TOTALI) {
            holder.bindTotaliLista(contents.get(position));
        } else {
            holder.bindTappaLista(contents.get(position));
        }
    }
}
