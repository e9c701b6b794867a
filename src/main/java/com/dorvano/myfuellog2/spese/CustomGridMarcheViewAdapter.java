/*
 * Shows a grid of brand items, one string per cell. Each string gives a cell label through
 * TabAdapter.getStringResourceByName and, once ".png" matches are removed, the name of a drawable
 * that is looked up at runtime. Rows are recycled through a holder stored in the row's tag, so
 * findViewById runs only once per inflated row. The context must be an Activity, because rows are
 * inflated with its layout inflater.
 */
package com.dorvano.myfuellog2.spese;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;

import java.util.ArrayList;

public class CustomGridMarcheViewAdapter extends ArrayAdapter<String> {
    /**
     * The list passed to the constructor replaces this initial empty list, and getView reads items
     * from it by position.
     */
    private ArrayList<String> data = new ArrayList<>();
    private Context context;
    private int layoutResourceId;

    public CustomGridMarcheViewAdapter(Context context, int layoutResourceId, ArrayList<String> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A null convertView means no recycled row is available. A new row is then inflated with
        // attachToRoot false, so the grid adds it itself, and its views are cached in a holder set
        // as the tag. Otherwise the holder cached at inflation is reused.
        View row = convertView;
        RecordHolder holder;

        if (row == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new RecordHolder();
            holder.txtTitle = row.findViewById(R.id.item_text);
            holder.imageDbTipoSpesa = row.findViewById(R.id.item_image);
            row.setTag(holder);
        } else {
            holder = (RecordHolder) row.getTag();
        }

        String item = data.get(position);
        holder.txtTitle.setText(TabAdapter.getStringResourceByName(item));
        // For example, item "abc.png" gives drawable name "abc", which getIdentifier resolves
        // against the application package.
        String drawableName = item.replaceAll(".png", "");
        String pkgName = context.getApplicationContext().getPackageName();
        Resources resources = context.getApplicationContext().getResources();
        // getIdentifier returns 0 when no drawable has that name. The image view is then cleared,
        // so a recycled row does not keep the logo it had before.
        int resId = resources.getIdentifier(drawableName, "drawable", pkgName);
        if (resId == 0) {
            System.out.println("Attenzione, manca logo di " + item);
            holder.imageDbTipoSpesa.setImageDrawable(null);
        } else {
            holder.imageDbTipoSpesa.setImageResource(resId);
        }
        return row;
    }

    /**
     * Caches the title and image views of one row, so that binding a recycled row needs no view
     * lookups.
     */
    private static class RecordHolder {
        TextView txtTitle;
        ImageView imageDbTipoSpesa;
    }
}
