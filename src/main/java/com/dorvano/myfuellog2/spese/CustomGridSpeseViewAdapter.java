/*
 * Shows expense types in a filterable grid. getView takes each type's description, raw icon name
 * and image from the DBAdapter singleton. getFilter matches the query case-insensitively against
 * descriptions across origData, and publishResults swaps data for the result. getCount and getItem
 * read data, so the grid follows the filtered list. resetData points data back at the full list.
 */
package com.dorvano.myfuellog2.spese;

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
import com.dorvano.myfuellog2.tabdb.DbTipoSpesa;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.ArrayList;

public class CustomGridSpeseViewAdapter extends ArrayAdapter<DbTipoSpesa> implements Filterable {
    /**
     * Set only by the constructor, so it stays the full list that every filter pass scans and that
     * resetData restores.
     */
    ArrayList<DbTipoSpesa> origData;
    int layoutResourceId;
    Context context;
    /**
     * Starts as the same list object as origData, and filtering assigns it a new list. getCount
     * and getItem are overridden to read this field, so the grid shows filter results rather than
     * the list ArrayAdapter was built with.
     */
    ArrayList<DbTipoSpesa> data = new ArrayList<>();

    public CustomGridSpeseViewAdapter(Context context, int layoutResourceId, ArrayList<DbTipoSpesa> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
        this.origData = data;
    }

    /**
     * Only the field is reassigned; nothing here notifies the grid, so a caller must notify before
     * the full list is shown again.
     */
    public void resetData() {
        data = origData;
    }
    @Override
    public int getCount() { return data.size(); }

    @Override
    public DbTipoSpesa getItem(int position) {
        return data.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        RecordHolder holder = new RecordHolder();
        if (row == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new RecordHolder();
            holder.txtTitle = row.findViewById(R.id.item_text);
            holder.imageDbTipoSpesa = row.findViewById(R.id.item_image);
            holder.txtOriginale = row.findViewById(R.id.originale);
            row.setTag(holder);
        } else {
            holder = (RecordHolder) row.getTag();
        }
        // The title shows the description looked up by icon name, while txtOriginale shows the raw
        // icon name itself.
        DbTipoSpesa item = data.get(position);
        holder.txtTitle.setText(DBAdapter.getInstance().getDescrizioneSpesa(item.getIcona()));
        holder.txtOriginale.setText(item.getIcona());
        IconaSpesa iconaSpesa = DBAdapter.getInstance().getIconaSpesa(item.getIcona());
        // A stored bitmap wins over an Iconics icon, drawn at 48 dp in the icon's colour, which
        // wins over a plain resource id. The image is set on every bind, so a recycled row never
        // keeps its old picture.
        if (iconaSpesa.getBitmap() != null) {
            holder.imageDbTipoSpesa.setImageBitmap(iconaSpesa.getBitmap());
        } else if (iconaSpesa.getIcon() != null) {
            holder.imageDbTipoSpesa.setImageDrawable(new IconicsDrawable(context).icon(iconaSpesa.getIcon()).color(iconaSpesa.getColor()).sizeDp(48));
        } else {
            holder.imageDbTipoSpesa.setImageResource(iconaSpesa.getResId());
        }
        return row;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults oReturn = new FilterResults();
                ArrayList<DbTipoSpesa> results = new ArrayList<>();
                // A null or empty query returns origData itself, so clearing the search shows
                // every type again.
                if (constraint != null && constraint.length() != 0) {
                    // always filter the full list, so that shortening the query widens the results again
                    for (int i = 0; i < origData.size(); i++) {
                        String descrizioneSpesa = DBAdapter.getInstance().getDescrizioneSpesa(origData.get(i).getIcona());
                        // Both sides are lowercased, so query "Oil" matches the description
                        // "Engine oil".
                        if (descrizioneSpesa.toLowerCase().contains(constraint.toString().toLowerCase())){
                            results.add(origData.get(i));
                        }
                    }
                    oReturn.values = results;
                    oReturn.count = results.size();
                } else {
                    oReturn.values = origData;
                    oReturn.count = origData.size();
                }
                return oReturn;
            }

            @Override
            protected void publishResults(CharSequence constraint,
                                          FilterResults results) {
                // With zero matches, data becomes the empty result and the adapter is only
                // invalidated.
                data = (ArrayList<DbTipoSpesa>) results.values;
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    /**
     * Holds the title, raw-name and image views of one grid row, stored as the row's tag.
     */
    static class RecordHolder {
        TextView txtTitle;
        TextView txtOriginale;
        ImageView imageDbTipoSpesa;
    }
}
