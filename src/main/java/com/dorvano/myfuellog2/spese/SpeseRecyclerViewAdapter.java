/*
 * Binds a list of expense entries for one vehicle to a RecyclerView, using a total-row layout for
 * entries whose tabId is "T" and a normal row layout for all others. Both kinds go through
 * SpeseHolder's bindManutenzione along with the vehicle, and item ids are derived from the tabId,
 * or from the price text when the tabId is null.
 */
package com.dorvano.myfuellog2.spese;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.holders.SpeseHolder;
import com.dorvano.myfuellog2.tabdb.DbManutenzione;
import com.dorvano.myfuellog2.tabdb.DbMezzo;

import java.util.List;

public class SpeseRecyclerViewAdapter extends RecyclerView.Adapter<SpeseHolder> {
    /**
     * Stored and returned for callers only; binding never reads it.
     */
    private long position;
    public void setPosition(long position) {
        this.position = position;
    }
    public long getPosition() {
        return position;
    }

    List<DbManutenzione> contents;
    DbMezzo dbMezzo;
    static final int           TYPE_TOTAL = 0;
    static final int           TYPE_CELL = 1;


    public SpeseRecyclerViewAdapter(List<DbManutenzione> contents,  DbMezzo dbMezzo){
        this.dbMezzo = dbMezzo;
        this.contents = contents;
    }


    /**
     * A null entry or a null tabId falls through to TYPE_CELL, so only a tabId exactly equal to
     * "T" gets the total layout.
     */
    @Override
    public int getItemViewType(int position) {
        DbManutenzione manutenzione = contents.get(position);
        if (manutenzione!=null ){
            if (manutenzione.getTabId()!=null){
               if (manutenzione.getTabId().equals("T")) return TYPE_TOTAL; else return TYPE_CELL;
            }
        }
        return TYPE_CELL;
    }

    /**
     * The id is the hash of the tabId, or of the price's string form when there is no tabId; for
     * example, a price of 12.5 hashes the text "12.5".
     */
    @Override public long getItemId(int position) {
        DbManutenzione manutenzione = contents.get(position);
        if (manutenzione.getTabId()==null){
            return  (""+manutenzione.getPrezzo()).hashCode();
        } else {

            return manutenzione.getTabId().hashCode();
        }

    }

    @Override public int getItemCount() { return contents.size(); }

    @Override
    public SpeseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType){
            case TYPE_TOTAL:
                View totalcell = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_spese_total, parent, false);
                return new SpeseHolder(totalcell,dbMezzo) {
                };
            case TYPE_CELL:
                View cell = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_spese, parent, false);
                return new SpeseHolder(cell,dbMezzo) {
                };
        }
        // unknown view type
        return null;
    }

    /**
     * Clears any long-click listener attached while the holder was bound, so a reused view does
     * not act on its previous entry.
     */
    @Override
    public void onViewRecycled (SpeseHolder holder){
        holder.itemView.setOnLongClickListener(null);
        super.onViewRecycled(holder);
    }

    @Override
    public void onBindViewHolder(SpeseHolder holder, final int position) {
        switch (getItemViewType(position)){
            case TYPE_TOTAL:
                DbManutenzione manutenzione = contents.get(position);
                manutenzione.setTabId("T");
                ((SpeseHolder)holder).bindManutenzione(manutenzione, position);
                break;
            case TYPE_CELL:
                manutenzione = contents.get(position);
                ((SpeseHolder)holder).bindManutenzione(manutenzione, position);
                break;
        }
    }



}
