package com.dorvano.myfuellog2.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Spinner adapter over a String array. The closed spinner is drawn with the given layout: the
 * chosen item goes into android:id/text1 (or into the root when the layout is a single TextView),
 * and the title, if the layout has an android:id/text2, goes there as a label; an empty title hides
 * that label. The open list uses the platform's plain dropdown row, without the title.
 * <p>
 * The array itself backs the adapter, so a caller that rewrites its elements only needs
 * notifyDataSetChanged().
 */
public class MyArrayAdapter extends ArrayAdapter<String> {

    private final String titolo;
    private final int layout;

    public MyArrayAdapter(Context context, String titolo, String[] voci, int layout) {
        super(context, layout, android.R.id.text1, voci);
        this.titolo = titolo;
        this.layout = layout;
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(layout, parent, false);
        }

        TextView testo = view.findViewById(android.R.id.text1);
        if (testo == null && view instanceof TextView) {
            testo = (TextView) view;
        }
        if (testo != null) {
            testo.setText(getItem(position));
        }

        TextView etichetta = view.findViewById(android.R.id.text2);
        if (etichetta != null) {
            if (titolo == null || titolo.equals("")) {
                etichetta.setVisibility(View.GONE);
            } else {
                etichetta.setText(titolo);
                etichetta.setVisibility(View.VISIBLE);
            }
        }
        return view;
    }
}
