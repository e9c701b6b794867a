/*
 * Renders Fuelcard entries as rows showing the card name, its number and an icon, reusing
 * convertView when it is available. An image string carrying the "base64:" prefix is decoded into
 * a bitmap through SqlMezzo.getBitmapFromString. Any other image string shows the default
 * credit-card drawable.
 */
package com.dorvano.myfuellog2.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.oggetti.Fuelcard;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;

import java.util.ArrayList;

public class FuelcardAdapter extends ArrayAdapter<Fuelcard> {

    public FuelcardAdapter(Context context, ArrayList<Fuelcard> fuelcards) {
        // The layout passed to the superclass is not used by getView, which inflates its own. Only
        // getView is overridden, so dropdown rows are left to ArrayAdapter's own handling of this
        // layout.
        super(context, android.R.layout.simple_list_item_1, fuelcards);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Fuelcard fuelcard = getItem(position);

        // A recycled row is reused as is; only a null convertView triggers inflation of the custom
        // layout.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.custom_spinner_fuelcard, parent, false);
        }

        TextView text1 = convertView.findViewById(R.id.text1);
        TextView text2 = convertView.findViewById(R.id.text2);
        ImageView icon = convertView.findViewById(R.id.icona);

        // A null item leaves whatever text and icon the recycled row already showed.
        if (fuelcard != null) {
            text1.setText(fuelcard.getNome());
            text2.setText(fuelcard.getNumero());

            // Decode the Bitmap and set it to the ImageView
            String democ = fuelcard.getImmagine();
            // Strips the 7-character "base64:" prefix before the string is decoded.
            if (democ.startsWith("base64:")) {
                democ = democ.substring(7);
                Bitmap bitmap = null;
                try {
                    // If decoding throws, bitmap stays null and setImageBitmap(null) clears the
                    // icon instead of showing the default.
                    bitmap = SqlMezzo.getBitmapFromString(democ);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                icon.setImageBitmap(bitmap);
            } else {
                // Set default icon if no base64 image is present
                icon.setImageResource(R.drawable.ic_credit_card_green_600_48dp);
            }
        }

        return convertView;
    }
}
