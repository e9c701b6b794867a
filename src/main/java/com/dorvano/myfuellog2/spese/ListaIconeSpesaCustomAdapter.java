package com.dorvano.myfuellog2.spese;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.oggetti.IconaSpesa;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.tabdb.DbTipoSpesa;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Shows one icon per expense type. Rows come from convertView when the list recycles one, so every
 * branch below must set the image to avoid showing a stale icon.
 */
public class ListaIconeSpesaCustomAdapter extends ArrayAdapter<DbTipoSpesa> {



    private ArrayList<DbTipoSpesa> objects;
    private Context context;

    public ListaIconeSpesaCustomAdapter(Context context, int textViewResourceId,
                                        ArrayList<DbTipoSpesa> objects) {
        super(context, textViewResourceId, objects);
        this.objects = objects;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // assign the view we are converting to a local variable
        View v = convertView;
        DbTipoSpesa tipoSpesa = objects.get(position);

        Calendar mDataRegistrazione = Calendar.getInstance(Locale.getDefault());
        mDataRegistrazione.setTime(new Date());

        // first check to see if the view is null. if so, we have to inflate it.
        // to inflate it basically means to render, or show, the view.
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) this.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // No parent is passed, so the root layout attributes of the row are not applied
            // against the list.
            v = inflater.inflate(R.layout.drawable_thumbnail_layout, null);
        }


            ImageView icona = v.findViewById(R.id.card_thumbnail_image);

            IconaSpesa uno = DBAdapter.getInstance().getIconaSpesa(tipoSpesa.getIcona());


                // Source priority is bitmap first, then a font glyph tinted with the icon color at
                // 48dp, and only then the resource id.
                if (uno.getBitmap() != null) {
                    // Caricare la bitmap
                    icona.setImageBitmap(uno.getBitmap());
                }  else {
                    if (uno.getIcon() != null) {
                        IconicsDrawable iDraw = new IconicsDrawable(context).icon(uno.getIcon()).color(uno.getColor()).sizeDp(48);
                        icona.setImageDrawable(iDraw);
                    } else {
                        // Caricare la risorsa
                        icona.setImageResource(uno.getResId());
                    }
                }



        // the view must be returned to our activity
        return v;

    }

}
