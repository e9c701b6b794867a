/*
 * Supplies the rows of a trip list. Each Viaggio is shown either as a normal trip row or, when its
 * id is the string T, as a totals row with its own layout. Both row kinds use ViaggiHolder, and
 * the current DbMezzo is pushed into the holder on every bind, so a vehicle set later through
 * setDbMezzo reaches rows as they are rebound.
 */
package com.dorvano.myfuellog2.viaggi;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.holders.ViaggiHolder;
import com.dorvano.myfuellog2.oggetti.Viaggio;
import com.dorvano.myfuellog2.tabdb.DbMezzo;

import java.util.List;

public class ViaggiRecyclerViewAdapter extends RecyclerView.Adapter<ViaggiHolder> {

    static final int TYPE_CELL = 1;
    static final int TYPE_TOTAL = 0;
    DbMezzo dbMezzo;
    List<Viaggio> contents;


    public ViaggiRecyclerViewAdapter(List<Viaggio> contents, DbMezzo dbMezzo) {
        this.contents = contents;
        this.dbMezzo = dbMezzo;
    }

    public void setDbMezzo(DbMezzo dbMezzo) {
        this.dbMezzo = dbMezzo;
    }

    @Override
    public int getItemViewType(int position) {
        // Null entries and entries without an id fall through to TYPE_CELL; only an id equal to T
        // marks the totals row.
        if (this.contents.get(position) != null && this.contents.get(position).getId() != null) {
            if (this.contents.get(position).getId().equals("T")) {
                return TYPE_TOTAL;
            }
        }
        return TYPE_CELL;
    }

    @Override
    public long getItemId(int position) {
        // The id's hash becomes the item id; for a trip with no id, the hash of its starting
        // odometer as text is used. For example, id T gives T.hashCode(), which is 84.
        // RecyclerView consults this only when stable ids are enabled.
        Viaggio r=contents.get(position);
        int hashCode=0;
        if (r.getId()==null) {
            hashCode=(""+r.getOdoStart()).hashCode();
        }else{
            hashCode=r.getId().hashCode();
        }
        return hashCode;
    }

    @Override
    public int getItemCount() {
        return contents.size();
    }

    @Override
    public ViaggiHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        switch (viewType) {

            case TYPE_CELL:
                View view1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_viaggi, parent, false);
                return new ViaggiHolder(view1, dbMezzo) {};

            case TYPE_TOTAL:
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_viaggi_total, parent, false);
                return new ViaggiHolder(view, dbMezzo) {};
        }

        return null;
    }

    @Override
    public void onBindViewHolder(final ViaggiHolder holder, int position) {
        Viaggio viaggioItem = contents.get(position);

        switch (getItemViewType(position)) {
            case TYPE_CELL:
                holder.setDbMezzo(dbMezzo);
                holder.bindViaggiLista(viaggioItem);
                break;

            case TYPE_TOTAL:
                holder.setDbMezzo(dbMezzo);
                holder.bindViaggiTotaleLista(viaggioItem);

                break;
        }
    }
}
