package com.dorvano.myfuellog2.preferenze;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.holders.CsvHolder;
import com.dorvano.myfuellog2.oggetti.Csv;

import java.util.List;

/**
 * Un adattatore per la gestione della lista delle CSV
 */
public class CsvRecyclerViewAdapter extends RecyclerView.Adapter<CsvHolder> {
    /**
     * Costante che identifica l'intestazione della recyclerview
     */
    static final int TYPE_HEADER = 0;  // Declaring Variable to Understand which View is being worked on
    // IF the view under inflation and population is header or Item
    /**
     * Costante che identifica una riga della recyclerview
     */
    static final int TYPE_CELL = 1;

    /**
     * Lista del contenuto (righe CSV)
     */
    List<Csv> contents;
    /**
     * Adapter position of the row that was last long-pressed.
     */
    private int position;

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Costruttore del modello di dati
     *
     * @param contents lista del contenuto
     */
    public CsvRecyclerViewAdapter(List<Csv> contents) {
        this.contents = contents;
    }

    @Override
    public int getItemCount() {
        return contents.size();
    }

    @Override
    public CsvHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case TYPE_HEADER: {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_csv, parent,
                        false);
                // Header and cell inflate the same row layout; only the view type differs.
                return new CsvHolder(v) {

                };
            }
            case TYPE_CELL: {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_csv, parent,
                        false);
                return new CsvHolder(v) {

                };
            }
            // Unreachable with getItemViewType below, which returns only 0 or 1.
            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(final CsvHolder holder, int position) {
        Csv currentCsv = contents.get(position);
        int type = getItemViewType(position);
        switch (type) {
            case TYPE_HEADER: {
                holder.bindCsv(currentCsv);
                // codice per l'intestazione
                holder.bindCsv(currentCsv);
            }
            break;
            case TYPE_CELL: {
                holder.bindCsv(currentCsv);

            }
            break;
        }
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // getAdapterPosition returns RecyclerView.NO_POSITION (-1) if the row was removed
                // before the press.
                setPosition(holder.getAdapterPosition());
                // Returning false leaves the long press unconsumed, so other long-press handling
                // on the view still runs.
                return false;
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        // Row 0 is the first element of contents shown as header, not an extra item, so
        // getItemCount equals contents.size().
        if (position == 0) return TYPE_HEADER;
        return TYPE_CELL;
    }

}
