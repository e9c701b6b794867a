/*
 * Adapts a list of fuel stations for dropdown or autocomplete views. The constructors copy the
 * given list into tempDistributore as a master copy. The filter matches typed text against the
 * start of each word in a station's name and address, then swaps in the matches as the displayed
 * items. getView shows name, address, an optional distance and an icon for where the station's
 * data came from.
 */
package com.dorvano.myfuellog2.util;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dorvano.myfuellog2.MyApplication;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.oggetti.Distributore;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.view.IconicsImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

public class DistributoreAdapter extends ArrayAdapter<Distributore> {

    private final Context context;
    /**
     * Master list the filter always searches. It is a separate copy, because clear() in
     * publishResults empties the adapter's own backing list.
     */
    private ArrayList<Distributore> tempDistributore;
    private ArrayList<Distributore> suggestions;
    /**
     * When false, getView omits the distance line; only the three-argument constructor can change
     * it.
     */
    private boolean vediDistanze = true;

    public DistributoreAdapter(Context context, ArrayList<Distributore> distributori) {
        super(context, android.R.layout.simple_list_item_1, distributori);
        this.context = context;
        // copy all the distributors into a master list
        this.tempDistributore = new ArrayList<>(distributori);
        this.suggestions = new ArrayList<>(distributori);
    }

    public DistributoreAdapter(Context context, ArrayList<Distributore> distributori, boolean vediDistanze) {
        super(context, android.R.layout.simple_list_item_1, distributori);
        this.context = context;
        // copy all the distributors into a master list
        this.tempDistributore = new ArrayList<>(distributori);
        this.suggestions = new ArrayList<>(distributori);
        this.vediDistanze = vediDistanze;
    }

    /**
     * Replaces the master list only; the displayed items change at the next filter pass.
     */
    public void setTempDistributore(ArrayList<Distributore> distributori){
        this.tempDistributore = new ArrayList<>(distributori);
        this.suggestions = new ArrayList<>(distributori);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View viewItem = convertView;

        Distributore item = getItem(position);

        if (viewItem == null){
            // Recycled views are reused, so every field below must be reset for the new item.
            viewItem = LayoutInflater.from(getContext()).inflate(R.layout.custom_spinner_distributore, parent, false);
        }

        TextView tv = viewItem.findViewById(R.id.text1);
        IconicsImageView iconicsImageView = viewItem.findViewById(R.id.icona);

        // Clearing first keeps old text off a recycled row whose item is null.
        if (tv != null) {
            tv.setText("");
        }

        if (tv != null && item != null) {

            // Used stations get full contrast (white on theme 1, black otherwise); others get
            // grey_400 or grey_600.
            if (item.isUtilizzato()) {
                if (MyApplication.getInstance().getNumeroTema() == 1) {
                    tv.setTextColor(Color.WHITE);
                } else {
                    tv.setTextColor(Color.BLACK);
                }
            } else {
                if (MyApplication.getInstance().getNumeroTema() == 1) {
                    tv.setTextColor(ContextCompat.getColor(context, R.color.grey_400));
                } else {
                    tv.setTextColor(ContextCompat.getColor(context, R.color.grey_600));
                }

            }

            String distanza = "";
            String unitaMisura = " mt.";

            if (vediDistanze) {
                if (item.getUnitaMisura() == 1) {
                    unitaMisura = " yd.";
                }

                // A distance is shown only when it is positive and below Integer.MAX_VALUE.
                if (item.getDistanza() > 0 && item.getDistanza() < Integer.MAX_VALUE) {

                    int mDistanza = item.getDistanza();

                    // In yards, 1200 m becomes round(1312.33) = 1312 yd. In metres, values over
                    // 5000 switch to km by integer division first, so 7900 becomes 7 km and 5000
                    // stays 5000 mt.
                    if (item.getUnitaMisura() == 1) {
                        // metres to yards
                        mDistanza = Math.round(mDistanza * 1.09361f);
                    } else if (mDistanza > 5000) {
                        mDistanza = Math.round(mDistanza / 1000);
                        unitaMisura = " km";
                    }
                    // The leading newline puts the distance on its own line below the name or
                    // address.
                    distanza = String.format(Locale.getDefault(),"\n%s %d%s", context.getString(R.string.distance), mDistanza, unitaMisura);

                }
            }

            // The address gets its own line only when it is non-null and non-empty.
            if (item.getIndirizzo() != null && !item.getIndirizzo().equals("")) {
                tv.setText(String.format(Locale.getDefault(), "%s\n%s%s", item.getNome(), item.getIndirizzo(), distanza));
            } else {
                tv.setText(String.format(Locale.getDefault(),"%s%s", item.getNome(), distanza));
            }
        }


        // Source 15 gets the Foursquare icon, a non-zero latitude a green marker, and anything
        // else a grey crossed-out marker. A recycled view therefore always receives an icon.
        if (iconicsImageView != null && item != null && item.getProvenienzaDato() == 15) {
            iconicsImageView.setImageDrawable(
                    new IconicsDrawable(context)
                            .icon("cmd-foursquare")
                            .color(ContextCompat.getColor(context, R.color.color_foursquare))
                            .sizeDp(20));

        } else if (iconicsImageView != null && item != null && item.getLatitudine() != 0.) {
            iconicsImageView.setImageDrawable(
                    new IconicsDrawable(context)
                            .icon("cmd-map-marker")
                            .color(ContextCompat.getColor(context, R.color.green_600))
                            .sizeDp(30));

        } else if (iconicsImageView != null) {
            iconicsImageView.setImageDrawable(
                    new IconicsDrawable(context)
                            .icon("cmd-map-marker-off")
                            .color(ContextCompat.getColor(context, R.color.grey_500))
                            .sizeDp(30));
        }

        return viewItem;
    }

    private Filter myFilter = new Filter() {

        @Override
        public CharSequence convertResultToString(Object resultValue) {
            String str = ((Distributore) resultValue).getNome();
            return str;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // A null constraint returns empty results with count 0, which publishResults ignores,
            // leaving the current list in place.
            if (constraint != null) {
                // suggestions is a new list on every pass, built from tempDistributore and handed
                // to publishResults.
                ArrayList<Distributore> suggestions = new ArrayList<>();
                for (Distributore customer : tempDistributore) {
                    String distributore = customer.getNome();
                    if (customer.getIndirizzo() != null && !customer.getIndirizzo().equals("")) {
                        distributore = distributore + " " + customer.getIndirizzo();
                    }
                    // Whitespace splits name plus address into words, and matching is a
                    // case-insensitive prefix test. The constraint "no" matches "Station North
                    // Road" through "North".
                    StringTokenizer tokenizer = new StringTokenizer(distributore);
                    List<String> tokens = new ArrayList<>();
                    while (tokenizer.hasMoreElements()) {
                        tokens.add(tokenizer.nextElement().toString());
                    }
                    //Add all distributors where the begin of the
                    //name equals the constraint. If you want to check the
                    //complete string use the contains function.
                    for (int i = 0; i < tokens.size(); i++) {
                        if (tokens.get(i).toLowerCase().startsWith(constraint.toString().toLowerCase())) {
                            suggestions.add(customer);
                            break;
                        }
                    }
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = suggestions;
                filterResults.count = suggestions.size();
                System.out.println("Ecco ini size " + filterResults.count);
                return filterResults;
            } else {
                return new FilterResults();
            }
        }

        @Override
        protected void publishResults(CharSequence contraint,
                                      FilterResults results) {

            // Items are replaced only when something matched; with zero matches the previous list
            // stays visible.
            if (results != null && results.count > 0) {
                clear();
                try {
                    // The cast relies on performFiltering storing an ArrayList; any exception here
                    // is swallowed and the list is left cleared.
                    addAll((ArrayList<Distributore>) results.values);
                } catch (Exception ignored) {
                }
                notifyDataSetChanged();
            }
        }
    };

    @Override
    public Filter getFilter() {
        // The same Filter instance is returned each time, so all callers share it.
        return myFilter;
    }

}
