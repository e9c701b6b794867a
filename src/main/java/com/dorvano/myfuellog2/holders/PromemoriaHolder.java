/*
 * Binds one maintenance reminder to a list row: the constructor looks up the row's views once and
 * caches a shared currency formatter and context from the app singletons, then bindPromemoria
 * fills them. The description and icon come from a DBAdapter lookup keyed by the reminder's icon
 * code. The price shows only when positive, the period text is coloured by whether the reminder is
 * overdue, and the place id is merged into the notes. Every branch sets its view, so a recycled
 * row never keeps the previous reminder's values.
 */
package com.dorvano.myfuellog2.holders;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.myfuellog2.MyApplication;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.oggetti.IconaSpesa;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.tabdb.DbManutenzione;
import com.mikepenz.iconics.IconicsDrawable;

import java.text.NumberFormat;
import java.util.Locale;

public class PromemoriaHolder extends RecyclerView.ViewHolder {

	private final TextView descrizione;
	private final ImageView icona;
	private final TextView periodo;
	private final TextView prezzo;
	private final TextView note;
	private final NumberFormat currencyFormatter;

	private final Context context;


	public PromemoriaHolder(View v) {
		super(v);

		descrizione = v.findViewById( R.id.descrizione);
		icona = v.findViewById(R.id.icona);
		periodo = v.findViewById( R.id.periodo);
		prezzo = v.findViewById( R.id.importo);
		note = v.findViewById( R.id.note);

		currencyFormatter = TabAdapter.getInstance().getCurrencyFormatter();

		context  = DBAdapter.getInstance().getContext();

	}

	public void bindPromemoria(DbManutenzione promemoria_) {

		if ((promemoria_ != null) && (promemoria_.getIcona() != null)) {
			descrizione.setText(promemoria_.getIcona());
		}

		if (promemoria_ != null) {
			descrizione.setText(DBAdapter.getInstance().getDescrizioneSpesa(promemoria_.getIcona()));
			System.out.println("arrivato a " + descrizione.getText().toString());

			IconaSpesa iconaSpesa = DBAdapter.getInstance().getIconaSpesa(promemoria_.getIcona());
			// Icon precedence is a stored bitmap first, then a font glyph tinted with the expense
			// colour, and only then a plain drawable resource id.
			if (iconaSpesa.getBitmap() != null) {
				icona.setImageBitmap(iconaSpesa.getBitmap());
			} else if (iconaSpesa.getIcon() != null) {
				icona.setImageDrawable(new IconicsDrawable(context).icon(iconaSpesa.getIcon()).color(iconaSpesa.getColor()).shadowDp(2f, 1f, 1f, Color.BLACK).paddingDp(4).sizeDp(48));

				// The intervention text replaces the looked-up description only in the glyph
				// branch, and only when it is neither empty nor the literal string "null".
				if ((promemoria_.getIntervento() != null) && (!promemoria_.getIntervento().equals("")) && (!promemoria_.getIntervento().equals("null"))) {
					descrizione.setText(promemoria_.getIntervento());
				}
			} else {
				icona.setImageResource(iconaSpesa.getResId());
			}

			// A price of 0 or less clears the field rather than showing "(0)". For example, 12.5
			// is shown as the currency-formatted value in parentheses.
			if (promemoria_.getPrezzo() > 0)  {
				prezzo.setText(String.format(Locale.getDefault(), "(%s)", currencyFormatter.format(promemoria_.getPrezzo())));
			} else {
				prezzo.setText("");
			}

			// An overdue reminder gets red text, a specific shade when theme number 1 is active.
			// Otherwise the text is grey.
			if (promemoria_.isScaduta()) {
				if (MyApplication.getInstance().getNumeroTema() == 1) {
					periodo.setTextColor(Color.parseColor("#f54f40"));
				} else {
					periodo.setTextColor(Color.RED);
				}
			} else {
				periodo.setTextColor(Color.GRAY);
			}
			note.setText(promemoria_.getNote());

			// A non-empty place id goes on its own line under existing notes, or stands alone when
			// the notes are empty.
			if ((promemoria_.getPlaceId() !=null) && (!promemoria_.getPlaceId().equals(""))) {
				if (note.getText().toString().equals("")) {
					note.setText(promemoria_.getPlaceId());
				} else {
					note.setText(note.getText().toString() + "\n" + promemoria_.getPlaceId());
				}
			}

			periodo.setText(promemoria_.getPeriodo());
		}
	}

}
