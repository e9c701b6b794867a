/*
 * Shows expense types as rows with an icon and a description, and filters them by the words of
 * that description. Both text and icon come from the DBAdapter singleton, looked up by each type's
 * icona key. The filter searches a private copy of the list taken at construction, because
 * publishing results clears the adapter's own list and refills it with the matches.
 */
package com.dorvano.myfuellog2.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.oggetti.IconaSpesa;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.tabdb.DbTipoSpesa;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class TipoSpesaAdapter extends ArrayAdapter<DbTipoSpesa> {
    private ArrayList<DbTipoSpesa> tempTipoSpesa;
    private ArrayList<DbTipoSpesa> suggestions;
    private final Context context;

    public TipoSpesaAdapter(Context context, ArrayList<DbTipoSpesa> tipoSpesas) {
        super(context, android.R.layout.simple_list_item_1, tipoSpesas);
        this.context = context;
        // tempTipoSpesa is the fixed source for every filter pass; filtering the adapter's own
        // list would shrink the candidates with each query.
        tempTipoSpesa = new ArrayList<DbTipoSpesa>(tipoSpesas);
        suggestions = new ArrayList<DbTipoSpesa>(tipoSpesas);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final DbTipoSpesa item = getItem(position);
        View row = convertView;
        // Recycled rows are reused, so the text is reset below rather than relying on what the row
        // held before.
        if (row == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            row = inflater.inflate(R.layout.custom_spinner_image, parent, false);
        }
        TextView tv = (TextView) row.findViewById(R.id.text1);
        ImageView icona = (ImageView) row.findViewById(R.id.icona);
        if (tv != null) {
            tv.setText("");
            if (item != null) {
                tv.setText(DBAdapter.getInstance().getDescrizioneSpesa(item.getIcona()));
            }
        }
        if (icona != null) {
            // Icon precedence: a bitmap if the IconaSpesa has one, else an icon-font glyph tinted
            // with its color at 48dp, else a drawable resource id.
            IconaSpesa icosp = DBAdapter.getInstance().getIconaSpesa(item.getIcona());
            if (icosp.getBitmap() != null) {
                icona.setImageBitmap(icosp.getBitmap());
            } else if (icosp.getIcon() != null) {
                Drawable drawable = new IconicsDrawable(context)
                        .icon(icosp.getIcon())
                        .color(icosp.getColor())
                        .sizeDp(48);
                icona.setImageDrawable(drawable);
            }
            else {
                icona.setImageResource(icosp.getResId());
            }
        }

        return row;
    }


    @Override
    public Filter getFilter() {
        return myFilter;
    }

    private Filter myFilter = new Filter() {
        @Override
        public CharSequence convertResultToString(Object resultValue) {
            DbTipoSpesa tipoSpesa = (DbTipoSpesa) (resultValue);
            String desc = DBAdapter.getInstance().getDescrizioneSpesa(tipoSpesa.getIcona());
            return desc;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            if (constraint != null) {
                ArrayList<DbTipoSpesa> suggestions = new ArrayList<DbTipoSpesa>();
                for (DbTipoSpesa tip : tempTipoSpesa) {
                    String tuttoDesc = DBAdapter.getInstance().getDescrizioneSpesa(tip.getIcona());
                    System.out.println("aaabbbaaa tuttoDesc " + tuttoDesc + " " + tip.getIcona());
                    StringTokenizer st = new StringTokenizer(tuttoDesc);
                    List<String> splittedSearchString = new ArrayList<String>();
                    while (st.hasMoreElements()) {
                        String stt = st.nextElement().toString();
                        splittedSearchString.add(stt);
                    }
                    for (int i = 0; i < splittedSearchString.size(); i++) {
                        if (splittedSearchString.get(i).toLowerCase().startsWith(constraint.toString().toLowerCase())) {
                            suggestions.add(tip);
                            break;
                        }
                    }
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = suggestions;
                filterResults.count = suggestions.size();
                return filterResults;
            } else {
                // A null constraint returns empty results, which publishResults ignores, so the
                // list stays as it was.
                return new FilterResults();
            }
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            // Zero matches also leave the current list in place; only a non-empty result replaces
            // the contents.
            if (results != null && results.count > 0) {
                clear();
                try {
                    addAll((ArrayList<DbTipoSpesa>) results.values);
                } catch (Exception e) {
                }
                notifyDataSetChanged();
            }
        }
    };
}
