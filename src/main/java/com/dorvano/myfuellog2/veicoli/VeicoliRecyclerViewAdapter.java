/*
 * Supplies the rows of a RecyclerView listing DbMezzo vehicles, each inflated from row_veicolo and
 * filled by VeicoliHolder.bindVeicoloLista. A touch that goes down on a row's handleView is passed
 * at once to the OnDragStartListener given to the constructor or to setmDragStartListener, so the
 * host can begin dragging that row. The list reference is kept as given, so the host's changes to
 * it show up on the next bind.
 */
package com.dorvano.myfuellog2.veicoli;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.MotionEventCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.holders.VeicoliHolder;
import com.dorvano.myfuellog2.tabdb.DbMezzo;

import java.util.List;

public class VeicoliRecyclerViewAdapter extends RecyclerView.Adapter<VeicoliHolder> {

    static final int TYPE_CELL = 1;
    static final int TYPE_HEADER = 0;
    List<DbMezzo> contents;
    private OnDragStartListener mDragStartListener;

    /**
     * Callback the host implements to start a drag for the holder whose handle was pressed.
     */
    public interface OnDragStartListener {
        void onDragStarted(RecyclerView.ViewHolder viewHolder);
    }

    public VeicoliRecyclerViewAdapter(List<DbMezzo> contents, OnDragStartListener dragLlistener) {
        this.contents = contents;
        this.mDragStartListener = dragLlistener;
    }

    public void setmDragStartListener(VeicoliRecyclerViewAdapter.OnDragStartListener mDragStartListener) {
        this.mDragStartListener=mDragStartListener;
    }

    @Override
    public int getItemCount(){
        return contents.size();
    }

    @Override
    public VeicoliHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Both view types inflate the same row_veicolo layout into a VeicoliHolder; any other type
        // value yields null.
        if (viewType == TYPE_HEADER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_veicolo, parent, false);
            return new VeicoliHolder(view) {
            };
        }else if (viewType == TYPE_CELL) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_veicolo, parent, false);
            return new VeicoliHolder(view) {
            };
        }else {
            return null;
        }
    }

   @Override
    public void onBindViewHolder(final VeicoliHolder holder, int position) {

       switch (getItemViewType(position)) {
           case TYPE_HEADER:
               holder.bindVeicoloLista(contents.get(position));
               // Only ACTION_DOWN triggers the drag, so it begins as soon as the handle is pressed
               // rather than after a long press; returning false leaves the event unconsumed for
               // the view's other handling.
               holder.handleView.setOnTouchListener(new View.OnTouchListener() {
                   @Override
                   public boolean onTouch(View v, MotionEvent event) {
                       if (MotionEventCompat.getActionMasked(event) ==
                               MotionEvent.ACTION_DOWN) {
                           mDragStartListener.onDragStarted(holder);
                       }
                       return false;
                   }
               });
               break;
           case TYPE_CELL:
               holder.bindVeicoloLista(contents.get(position));
               holder.handleView.setOnTouchListener(new View.OnTouchListener() {
                   @Override
                   public boolean onTouch(View v, MotionEvent event) {
                       if (MotionEventCompat.getActionMasked(event) ==
                               MotionEvent.ACTION_DOWN) {
                           mDragStartListener.onDragStarted(holder);
                       }
                       return false;
                   }
               });
               break;
       }
    }

    // **************** ITEM VIEW TYPE ******************

    @Override
    public int getItemViewType(int position) {
        // Every position is reported as TYPE_CELL, so rows are created and bound through the
        // TYPE_CELL branches.
        return TYPE_CELL;
    }
}
