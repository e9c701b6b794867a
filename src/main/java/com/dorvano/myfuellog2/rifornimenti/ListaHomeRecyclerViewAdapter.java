/*
 * Draws the home list of DbConsumo entries with four layouts chosen from tipoRif. Each row is
 * bound with the vehicle passed to the constructor. getItemViewType picks the layout and bind
 * method, and getItemId supplies the stable ids the fragment turns on.
 */
package com.dorvano.myfuellog2.rifornimenti;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.holders.HomeHolder;
import com.dorvano.myfuellog2.oggetti.DbConsumo;
import com.dorvano.myfuellog2.tabdb.DbMezzo;

import java.util.List;

public class ListaHomeRecyclerViewAdapter extends RecyclerView.Adapter<HomeHolder> {

    List<DbConsumo> contents;
    DbMezzo dbMezzo;

    /**
     * The numbers are only view type keys; TYPE_ROTTURA and TYPE_PARK differ from the tipoRif
     * values that select them.
     */
    static final int TYPE_RIF = 1;
    static final int TYPE_PARK = 10;
    static final int TYPE_ROTTURA = 1000;
    static final int TYPE_MANUTENZIONE = 20;



    public ListaHomeRecyclerViewAdapter(List<DbConsumo> contenuti, DbMezzo mezzo) {
        this.contents = contenuti;
        this.dbMezzo = mezzo;
    }

    @Override
    public int getItemViewType(int position) {

        // Example: tipoRif 201 gives TYPE_PARK, 1001 gives TYPE_MANUTENZIONE, both 1000 and 0 give
        // TYPE_ROTTURA, and any other value, such as 1 or 1002, gives TYPE_RIF.
        if (contents.get(position).getTipoRif() == 201)
            return TYPE_PARK;
        else if (contents.get(position).getTipoRif() == 1001)
            return TYPE_MANUTENZIONE;
        else if (contents.get(position).getTipoRif() == 1000 || contents.get(position).getTipoRif() == 0 )
            return TYPE_ROTTURA;
        else
            return TYPE_RIF;

    }

    /**
     * The fragment turns on stable ids, so each row needs a distinct id. Rows without a tabId use
     * an id built from their position, outside the int range of the tabId hash codes.
     */
    @Override
    public long getItemId(int position) {

        DbConsumo consumo = contents.get(position);
        if (consumo.getTabId() != null) {
            return consumo.getTabId().hashCode();
        } else {
            return Long.MIN_VALUE + position;
        }

    }

    @Override
    public int getItemCount() {
        return contents.size();
    }

    @NonNull
    @Override
    public HomeHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // Each case wraps its inflated row in an anonymous HomeHolder subclass.
        switch (viewType){
            case TYPE_RIF :
                View view1 = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_rifornimento_home, viewGroup, false);
                return new HomeHolder(view1) {};
            case TYPE_PARK :
                View view2 = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_rifornimento_home_parking, viewGroup, false);
                return new HomeHolder(view2) {};
            case TYPE_MANUTENZIONE :
                View view3 = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_rifornimento_home_manutenzione, viewGroup, false);
                return new HomeHolder(view3) {};
            case TYPE_ROTTURA :
                View view4 = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_rifornimento_home_separator, viewGroup, false);
                return new HomeHolder(view4) {};
                default:
                    return null;

        }

    }

    @Override
    public void onBindViewHolder(@NonNull HomeHolder homeHolder, int i) {

        DbConsumo infoRif = contents.get(i);

        // Rebuilding the type from the entry keeps each bind method paired with the layout
        // inflated for it.
        switch (getItemViewType(i)) {
            case TYPE_RIF :

                homeHolder.bindRifListaRif(infoRif, dbMezzo);
                break;
            case TYPE_PARK :
                homeHolder.bindRifListaPark(infoRif, dbMezzo);

                break;
            case TYPE_MANUTENZIONE :
                homeHolder.bindRifListaMan(infoRif, dbMezzo);

                break;
            case TYPE_ROTTURA :
                homeHolder.bindRifListaRottura(infoRif, dbMezzo);

                break;
        }

    }



}
