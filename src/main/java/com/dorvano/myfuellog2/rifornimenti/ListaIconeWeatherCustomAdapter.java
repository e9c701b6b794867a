/*
 * Supplies the views for a list of weather icons, showing each entry's icon text in an icon font
 * view. It reuses recycled views, and the selected entry is drawn in green.
 */
package com.dorvano.myfuellog2.rifornimenti;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;

import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.oggetti.IconaWeather;
import com.mikepenz.iconics.view.IconicsTextView;

import java.util.ArrayList;

@SuppressWarnings("FieldCanBeLocal")
public class ListaIconeWeatherCustomAdapter extends ArrayAdapter<IconaWeather> {

    private ArrayList<IconaWeather> objects;
    private Context context;

    public ListaIconeWeatherCustomAdapter(Context cont, int resource, ArrayList<IconaWeather> objects) {

        super(cont, resource, objects);

        // Kept separately, since getView reads entries from this list instead of from the
        // ArrayAdapter.
        this.objects = objects;
        context = cont;

    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        IconaWeather icona = objects.get(position);

        // A row is inflated only when no recycled view is passed in. Otherwise the recycled view
        // is refilled.
        if (convertView == null) {
            convertView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
                    inflate(R.layout.image_textview_thumbnail_layout, null);
        }

        IconicsTextView icone =  convertView.findViewById(R.id.weather);
        icone.setText(icona.getIcona());
        // Only a selection value of 1 gives green; any other value gives gray. The color is reset
        // on every call, so recycled rows do not keep an old highlight.
        if (icona.getSelezione() == 1)
            icone.setTextColor(Color.parseColor("#259b24"));
        else
            icone.setTextColor(Color.GRAY);

        return convertView;
    }
}
