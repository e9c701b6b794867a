/*
 * Shows a list of DbManutenzione records in a RecyclerView. The first position is inflated from
 * the row_promemoria_prima layout and every later position from row_promemoria. Each holder is
 * filled by PromemoriaHolder.bindPromemoria with the record at its position. A drag-start listener
 * can be supplied through a setter, and OnDragStartListener declares its callback.
 */
package com.dorvano.myfuellog2.promemoria;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.holders.PromemoriaHolder;
import com.dorvano.myfuellog2.tabdb.DbManutenzione;

import java.util.List;

public class PromemoriaRecyclerViewAdapter extends RecyclerView.Adapter<PromemoriaHolder> {
    private OnDragStartListener mDragStartListener;

    static final int TYPE_HEADER = 0;
    static final int TYPE_CELL = 1;
    /**
     * The constructor keeps the caller's list itself, so the item count and bound data follow
     * later changes to that list once the adapter is notified.
     */
    List<DbManutenzione> contents;

    public PromemoriaRecyclerViewAdapter(List<DbManutenzione> contents) {

        this.contents = contents;
    }

    public void setmDragStartListener(OnDragStartListener mDragStartListener) {
        this.mDragStartListener = mDragStartListener;
    }

    @Override
    public int getItemCount() {
        return this.contents.size();
    }

    @Override
    public PromemoriaHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case TYPE_HEADER:
                View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_promemoria_prima, parent, false);
                return new PromemoriaHolder(layoutView) {};
            case TYPE_CELL:
                View connotationsView = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.row_promemoria, parent, false);

                return new PromemoriaHolder(connotationsView) {};
        }
        return null;
    }

    @Override
    public void onBindViewHolder(PromemoriaHolder holder, int position) {
        DbManutenzione dbManu;

        dbManu = contents.get(position);
        final int viewType = getItemViewType(position);
        switch (viewType) {
            case TYPE_HEADER:
                holder.bindPromemoria(dbManu);
                holder.bindPromemoria(dbManu);
                break;
            case TYPE_CELL:
                holder.bindPromemoria(dbManu);
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 is the header: position 0 gives TYPE_HEADER and positions 1, 2 and on
        // give TYPE_CELL, so a one-item list shows just the header row.
        return position != 0 ? TYPE_CELL : TYPE_HEADER;
    }

    public interface OnDragStartListener {
        /**
         * Called when a view is requesting a start of a drag.
         *
         * @param viewHolder The holder of the view to drag.
         */
        void onDragStarted(RecyclerView.ViewHolder viewHolder);
    }


}
