/*
 * Binds a list of Timeline entries to a RecyclerView and picks one of five row layouts for each
 * entry. getItemViewType maps each entry's getTipo code to a view type. onCreateViewHolder
 * inflates the matching layout into an anonymous TimelineHolder. onBindViewHolder works out the
 * type again and calls the matching TimelineHolder bind method, passing the shared DbMezzo. The
 * list is held by reference, so changes to it appear only after the owner notifies the adapter.
 */
package com.dorvano.myfuellog2.timeline;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.holders.TimelineHolder;
import com.dorvano.myfuellog2.oggetti.Timeline;
import com.dorvano.myfuellog2.tabdb.DbMezzo;

import java.util.List;

public class TimelineRecyclerViewAdapter extends RecyclerView.Adapter<TimelineHolder> {

    /**
     * Vehicle record passed to every bind call; only the constructor assigns it.
     */
    private DbMezzo dbMezzo;
    private List<Timeline> contents;

    /**
     * View-type ids. Their values differ from the getTipo codes, so getItemViewType translates
     * between the two.
     */
    private static final int TYPE_RIF = 0;
    private static final int TYPE_SPESE = 1;
    private static final int TYPE_GENERIC = 2;
    private static final int TYPE_ODO = 3;
    private static final int TYPE_DATA = 4;

    public TimelineRecyclerViewAdapter(List<Timeline> contents, DbMezzo dbMezzo) {
        this.contents = contents;
        this.dbMezzo = dbMezzo;
    }

    @Override
    public int getItemViewType(int position) {
        // Example: getTipo 0 gives TYPE_DATA (4) and 3 gives TYPE_ODO (3). Any code outside 0 to
        // 3, such as 7, falls to TYPE_GENERIC.
        int abilita = contents.get(position).getTipo();
        switch (abilita) {
            case 0:
                return TYPE_DATA;
            case 1:
                return TYPE_RIF;
            case 2:
                return TYPE_SPESE;
            case 3:
                return TYPE_ODO;
            default:
                return TYPE_GENERIC;

        }
    }

    @Override
    public int getItemCount() {
        return contents.size();
    }

    @Override
    public TimelineHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        switch (viewType) {
            case TYPE_RIF:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_timeline_rifornimento, parent, false);
                return new TimelineHolder(itemView) {};
            case TYPE_SPESE:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_timeline_spesa, parent, false);
                return new TimelineHolder(itemView) {};
            case TYPE_GENERIC:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_timeline_generico, parent, false);
                return new TimelineHolder(itemView) {};
            case TYPE_ODO:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_timeline_contakm, parent, false);
                return new TimelineHolder(itemView) {};
            case TYPE_DATA:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_timeline_data, parent, false);
                return new TimelineHolder(itemView) {};
        }
        // Not reached for types that come from getItemViewType, which only returns the five
        // constants handled above.
        return null;

    }

    @Override
    public void onBindViewHolder(TimelineHolder holder, int position) {

        Timeline timeline = contents.get(position);
        int itemType = getItemViewType(position);

        switch (itemType) {
            case TYPE_RIF:
                holder.bindRifornimento(timeline, dbMezzo);
                break;
            // Expense rows have their own layout but share the generic binding.
            case TYPE_SPESE:
                holder.bindGenerico(timeline, dbMezzo);
                break;
            case TYPE_GENERIC:
                holder.bindGenerico(timeline, dbMezzo);
                break;
            case TYPE_ODO:
                holder.bindOdo(timeline, dbMezzo);
                break;
            case TYPE_DATA:
                holder.bindData(timeline, dbMezzo);
                break;
        }
    }

}
