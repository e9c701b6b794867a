/*
 * Shows a list of Diario entries in a RecyclerView and uses one of two row layouts for each entry.
 * getItemViewType sorts each position into the note type or the normal cell type.
 * onCreateViewHolder inflates row_diario_note or row_diario to match that type. onBindViewHolder
 * works out the type again for the same position and calls bindDiarioNote or bindDiarioLista, so
 * each layout is filled by its own bind method.
 */
package com.dorvano.myfuellog2.rifornimenti;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.holders.DiarioHolder;
import com.dorvano.myfuellog2.oggetti.Diario;

import java.util.List;

public class DiarioRecyclerViewAdapter extends RecyclerView.Adapter<DiarioHolder> {

    List<Diario> contents;
    static final int TYPE_NOTE = 0;
    static final int TYPE_CELL = 1;

    public DiarioRecyclerViewAdapter(List<Diario> contents) {
        this.contents = contents;
    }

    /**
     * An entry counts as a note only when it is non-null, its tab id is non-null and its tipo is
     * 2; a null entry, or one without a tab id, falls through to TYPE_CELL.
     */
    @Override
    public int getItemViewType(int position) {
        // entries of type 2 are notes
        if (contents.get(position)!=null && contents.get(position).getTabId()!=null && contents.get(position).getTipo()==2)
            return TYPE_NOTE;
        else
            return TYPE_CELL;
    }

    @Override
    public int getItemCount() {
        return contents.size();
    }

    @Override
    public DiarioHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        DiarioHolder holder = null;
        switch (viewType) {
            case TYPE_NOTE: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_diario_note, parent, false);
                holder = new DiarioHolder(view) {};
                break;
            }

            case TYPE_CELL: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_diario, parent, false);
                holder = new DiarioHolder(view) {};
                break;
            }
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(DiarioHolder holder, int position) {
        Diario diario = contents.get(position);
        // The type is worked out again from the position rather than read from the holder, and it
        // uses the same rule that chose the layout, so a note row is never filled by
        // bindDiarioLista.
        switch (getItemViewType(position)) {
            case TYPE_NOTE:
                holder.bindDiarioNote(diario);
                break;
            case TYPE_CELL:
                holder.bindDiarioLista(diario);
                break;
        }
    }

}
