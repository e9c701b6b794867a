/*
 * Lists Filtro items as rows that each show a name and a checkbox, ticking the box when the item's
 * value is 1. The adapter keeps its own reference to the item array and inflates rows through the
 * context cast to Activity, so it must be constructed with an Activity.
 */
package com.dorvano.myfuellog2.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.holders.Filtro;

public class FiltroAdapter extends ArrayAdapter<Filtro> {
    Context context;
    /**
     * The same array is handed to ArrayAdapter; getView reads names and values from it by
     * position.
     */
    private Filtro[] modelItems;

    public FiltroAdapter(Context context, Filtro[] resource) {
        super(context, R.layout.mio_list_item, resource);
        this.context = context;
        this.modelItems = resource;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call, and convertView is ignored; the annotation
        // silences the lint warning about that.
        @SuppressLint("ViewHolder")
        View view = ((Activity) context).getLayoutInflater().inflate(R.layout.mio_list_item, parent, false);
        TextView textView = view.findViewById(R.id.textView1);
        CheckBox checkButton = view.findViewById(R.id.checkBox1);

        textView.setText(modelItems[position].getName());
        int contaVis = modelItems[position].getValue();
        // A value of 1 ticks the box and every other value clears it. Ticking the box does not
        // write anything back to the Filtro.
        if (contaVis == 1) {
            checkButton.setChecked(true);
        } else {
            checkButton.setChecked(false);
        }
        return view;
    }
}
