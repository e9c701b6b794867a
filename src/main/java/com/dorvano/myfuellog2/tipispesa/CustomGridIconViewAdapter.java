/*
 * Supplies a filterable grid of icon names in which the entry at index 0 is special. That entry
 * carries "icona,tipo" text and is drawn from an expense-type lookup, while every other entry is
 * an icon name drawn as a tinted vector drawable. getView, getCount and getItem read the current
 * list in data. The filter narrows data by substring and publishResults swaps the result in, while
 * origData keeps the full list for resetData and for empty queries. Because filtering starts from
 * data, a longer query narrows the last result, so callers must call resetData before filtering
 * when text is removed.
 */
package com.dorvano.myfuellog2.tipispesa;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.oggetti.IconaSpesa;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.ArrayList;

/**
 * Array adapter filtrabile per griglia con icone
 */
public class CustomGridIconViewAdapter extends ArrayAdapter<String> implements Filterable {


    /**
     * Used both to inflate rows, where it is cast to Activity, and to build icon drawables, so it
     * must be an Activity.
     */
    private Context context;
    private int layoutResourceId;
    private ArrayList<String> data = new ArrayList<>();
    /**
     * Starts as the same list object as data. Filtering builds new lists, so this adapter never
     * alters it.
     */
    private ArrayList<String> origData;
    /**
     * Tint for every icon except the one at index 0. setColor does not redraw on its own, so
     * callers notify afterwards.
     */
    private int color;

    public CustomGridIconViewAdapter(Context context, int layoutResourceId, ArrayList<String> data, int col) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
        this.origData = data;
        color = col;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        RecordHolder holder;

        if (row == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new RecordHolder();
            holder.txtTitle = row.findViewById(R.id.item_text);
            holder.originale = row.findViewById(R.id.originale);
            holder.imageDbTipoSpesa = row.findViewById(R.id.item_image);
            row.setTag(holder);
        } else {
            holder = (RecordHolder) row.getTag();
        }

        // il primo elemento contiene "icona,tipo" dell'icona di partenza
        if (position == 0) {
            // Example: "5,ABC" splits to ABC, which is the key for both lookups. With no comma the
            // key stays empty.
            String[] parts = data.get(position).split(",");
            String string = "";
            if (parts.length > 1 && parts[1] != null)
                string = parts[1];


            IconaSpesa spesa = DBAdapter.getInstance().getIconaSpesa(string);


            holder.imageDbTipoSpesa.setImageResource(spesa.getResId());
            holder.txtTitle.setText(DBAdapter.getInstance().getDescrizioneSpesa(string));
            holder.originale.setText(string);
        } else {
            String string = data.get(position);

            holder.imageDbTipoSpesa.setImageDrawable(
                    new IconicsDrawable(context)
                            .icon(string)
                            .color(color)
                            .sizeDp(48));
            holder.txtTitle.setText(string);
            // originale holds the raw icon name, which the activity's click handler reads back
            // from this view.
            holder.originale.setText(string);
        }


        return row;
    }

    public void setColor(int col) {
        color = col;
    }

    public void resetData() {
        data = origData;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public String getItem(int position) {
        return data.get(position);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // An empty query restores the full list, whatever was filtered before.
                if (constraint == null || constraint.length() == 0) {
                    filterResults.values = origData;
                    filterResults.count = origData.size();
                } else {
                    ArrayList<String> filterResultsData = new ArrayList<>();
                    int ii = 0;
                    for (String item : data) {
                        // il primo elemento resta sempre visibile
                        if (ii == 0) filterResultsData.add(item);
                        else {
                            // Case-insensitive substring match: the query "Car" keeps "abc_car_x".
                            if (item.toLowerCase().contains(constraint.toString().toLowerCase()))
                                filterResultsData.add(item);

                        }
                        ii++;
                    }
                    filterResults.values = filterResultsData;
                    filterResults.count = filterResultsData.size();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // When data is non-empty, the first entry always survives filtering, so count is
                // at least 1. A zero count leaves data unchanged and only invalidates the view.
                if (results.count > 0) {
                    data = (ArrayList<String>) results.values;
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    private static class RecordHolder {
        TextView txtTitle;
        TextView originale;
        ImageView imageDbTipoSpesa;
    }

}
