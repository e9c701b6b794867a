/*
 * Fills a Fuelcard row. It shows an icon decoded from a base64 image when the record has one, the
 * balance formatted as a quantity or as money and coloured by sign and theme, a note line prefixed
 * with the abbreviation, the card number and the name. Formatters are built once per holder, and
 * the currency one comes from the TabAdapter singleton.
 */
package com.dorvano.myfuellog2.holders;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.myfuellog2.MyApplication;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.oggetti.Fuelcard;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;

import java.text.NumberFormat;
import java.util.Locale;

public class FuelcardHolder extends RecyclerView.ViewHolder {
    private final Context context;

    /**
     * Public so code outside the holder can reach the handle view directly.
     */
    public final ImageView handleView;
    private final TextView descrizione;
    private final TextView note;
    private final TextView numero;
    private final TextView prezzo;
    private final ImageView icona;

    private final NumberFormat currencyFormatter;
    private final NumberFormat numberFormatter;

    public FuelcardHolder(View itemView) {
        super(itemView);

        descrizione = itemView.findViewById(R.id.descrizione);
        icona = itemView.findViewById(R.id.icona);
        numero = itemView.findViewById(R.id.numero);
        prezzo = itemView.findViewById(R.id.importo);
        note = itemView.findViewById(R.id.note);
        handleView = itemView.findViewById(R.id.handle);
        currencyFormatter = TabAdapter.getInstance().getCurrencyFormatter();
        // Fixed to exactly two decimals, so a quantity of 12.5 shows as 12.50 with locale
        // separators.
        numberFormatter	=  NumberFormat.getNumberInstance(Locale.getDefault());
        numberFormatter.setMinimumFractionDigits(2);
        numberFormatter.setMaximumFractionDigits(2);

        context = DBAdapter.getInstance().getContext();
    }

    public void bindFuelcard(Fuelcard record) {
        // A null record leaves every view as it was.
        if (record != null) {
            String note;
            String descBreve = record.getAbbreviazione();
            String descrizione = record.getNome();
            String noteRicarica = record.getNote();

            Bitmap imageFuelcard = null;
            String fotoFuelcard = record.getImmagine();
            // getImmagine must not be null. Only values starting with the 7-character "base64:"
            // prefix are decoded, after the prefix is cut off. A decode that throws or yields null
            // ends on the default card drawable, as does any other value.
            if (fotoFuelcard.startsWith("base64:")) {
                fotoFuelcard = fotoFuelcard.substring(7);

                try {
                    imageFuelcard = SqlMezzo.getBitmapFromString(fotoFuelcard);
                } catch (Exception e) {
                    icona.setImageResource(R.drawable.ic_credit_card_green_600_48dp);
                }
                System.out.println("Fatto per " + descBreve + " " + record.getTabId());

                if (imageFuelcard != null) {
                    icona.setImageBitmap(imageFuelcard);
                } else {
                    icona.setImageResource(R.drawable.ic_credit_card_green_600_48dp);
                }
            } else {
                // usa l'icona predefinita
                icona.setImageResource(R.drawable.ic_credit_card_green_600_48dp);
            }
            // The balance is the initial value plus the current one, e.g. 20 plus -25 gives -5,
            // which gets the fixed negative colour. Quantity-type cards use the two-decimal
            // formatter, all others the currency one.
            double valore = record.getValoreIniziale() + record.getValoreAttuale();
            if (record.getTipoRicarica() == Fuelcard.TIPO_RICARICA_QUANTITA) {
                prezzo.setText(String.format(Locale.getDefault(),"%s", numberFormatter.format(valore)));
            } else {
                prezzo.setText(String.format(Locale.getDefault(),"%s", currencyFormatter.format(valore)));
            }
            if (valore < 0) {
                prezzo.setTextColor(0xffff0000);
            } else {
                if (MyApplication.getInstance().getNumeroTema() == 1) {
                    prezzo.setTextColor(0xffcccccc);
                } else {
                    prezzo.setTextColor(0xff0000ff);
                }
            }

            // An empty abbreviation shows the notes alone; otherwise the text reads "(ABC) notes".
            if (descBreve.equals("")) {
                note = noteRicarica;
            } else {
                note = String.format(Locale.getDefault(),"(%s) %s", descBreve, noteRicarica);
            }
            this.note.setText(note);
            numero.setText(record.getNumero());
            this.descrizione.setText(descrizione);
        }
    }
}
