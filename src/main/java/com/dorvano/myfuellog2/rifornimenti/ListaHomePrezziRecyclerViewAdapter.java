/*
 * Fills a list of station price rows in which an entry with fuel type 999 is drawn as a divider.
 * The view type chosen in getItemViewType selects both the layout inflated in onCreateViewHolder
 * and the bind method called on the holder.
 */
package com.dorvano.myfuellog2.rifornimenti;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.holders.HomePrezziHolder;
import com.dorvano.myfuellog2.oggetti.ImpiantoEPrezzi;

import java.util.List;

public class ListaHomePrezziRecyclerViewAdapter extends RecyclerView.Adapter<HomePrezziHolder> {

    List<ImpiantoEPrezzi> contents;

    /**
     * View type ids. They are only compared inside this adapter.
     */
    static final int TYPE_DIVISORE = 0;
    static final int TYPE_PREZZI = 1;

    public ListaHomePrezziRecyclerViewAdapter(List<ImpiantoEPrezzi> contenuti) {
        this.contents = contenuti;
    }

    @Override
    public int getItemViewType(int position) {
        // Example: an entry with fuel type 999 gets the divider layout and
        // bindRifListaPrezziDivisore; fuel type 1 gets the price layout.
        if (contents.get(position).getTipoCarburante() == 999)
            return TYPE_DIVISORE;
        else
            return TYPE_PREZZI;

    }

    @Override
    public int getItemCount() {
        return contents.size();
    }

    @NonNull
    @Override
    public HomePrezziHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // Each case builds an anonymous HomePrezziHolder subclass around the inflated row.
        switch (viewType){
            case TYPE_DIVISORE :
                View view1 = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_rifornimento_home_prezzi_divisore, viewGroup, false);
                return new HomePrezziHolder(view1) {    };
            case TYPE_PREZZI :
                View view2 = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_rifornimento_home_prezzi, viewGroup, false);
                return new HomePrezziHolder(view2) {    };
                default:
                    return null;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull HomePrezziHolder homePrezziHolder, int i) {
        ImpiantoEPrezzi infoPrezzi = contents.get(i);

        // The type is computed again from the entry, so the bind method always matches the layout
        // chosen at creation.
        switch (getItemViewType(i)) {
            case TYPE_DIVISORE :
                homePrezziHolder.bindRifListaPrezziDivisore(infoPrezzi);
                break;
            case TYPE_PREZZI :
                homePrezziHolder.bindRifListaPrezzi(infoPrezzi);
                break;
        }

    }

}
