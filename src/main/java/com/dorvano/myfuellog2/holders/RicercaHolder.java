/*
 * Binds one search result to a list row. The constructor caches the views, a context from
 * DBAdapter and one Calendar that every bind reuses. bindRicerca formats the result's timestamp
 * with abbreviated month, year and time, and picks the icon the same way the other holders do. It
 * then fills in the vehicle name and title, and renders the matched text as HTML.
 */
package com.dorvano.myfuellog2.holders;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.oggetti.IconaSpesa;
import com.dorvano.myfuellog2.oggetti.SearchObject;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.Calendar;
import java.util.Locale;

public class RicercaHolder extends RecyclerView.ViewHolder {

	private final TextView descrizione;
	private final ImageView icona;
	private final TextView veicolo;
	private final TextView note;
	private final ImageView vaiA;
	private final TextView data;
	private final Context context;
	/**
	 * A single Calendar is kept per holder and reset on each bind, so no new instance is made per
	 * row.
	 */
	private Calendar cal;

	public RicercaHolder(View v) {
		super(v);
		descrizione = v.findViewById( R.id.descrizione);
		icona = v.findViewById(R.id.icona);
		veicolo = v.findViewById( R.id.veicolo);
		note = v.findViewById( R.id.note);
		vaiA = v.findViewById(R.id.vai_a);
		data = v.findViewById(R.id.data);

		context  = DBAdapter.getInstance().getContext();
		cal=Calendar.getInstance(Locale.getDefault());
	}

	public void bindRicerca(SearchObject ricerca_, long tipo_) {

		cal.setTimeInMillis(ricerca_.getDataEle());
		// The flags ask for the date with the year and an abbreviated month, plus the time in
		// short form, in the device's locale.
		data.setText(DateUtils.formatDateTime(context, cal.getTimeInMillis(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME));

		System.out.println("Eccolo " + ricerca_.getIcona());

		// The switch holds only a default case, so every value of tipo_ takes the same icon path.
		switch ((int)tipo_) {
		  default:

			  System.out.println("Eccolo2 " + ricerca_.getIcona());

			  IconaSpesa iconaSpesa = DBAdapter.getInstance().getIconaSpesa(ricerca_.getIcona());

			  System.out.println("Eccolo3 " + ricerca_.getIcona() + " e " + iconaSpesa + " con " + icona);

			  // The order is bitmap, then a 48dp glyph tinted with the expense colour, then a
			  // resource id. This glyph has no shadow or padding.
			  if (iconaSpesa.getBitmap() != null) {
				  icona.setImageBitmap(iconaSpesa.getBitmap());
			  } else if (iconaSpesa.getIcon() != null) {
				  icona.setImageDrawable(new IconicsDrawable(context).icon(iconaSpesa.getIcon()).color(iconaSpesa.getColor()).sizeDp(48));
			  } else {
				  icona.setImageResource(iconaSpesa.getResId());
			  }

		   break;
		}

		veicolo.setText(ricerca_.getNomeVeicolo());
		descrizione.setText(ricerca_.getTitolo());
		// The matched text is passed through TabAdapter.fromHtml, so any markup in it is rendered
		// rather than shown literally.
		note.setText(TabAdapter.fromHtml(ricerca_.getCheTesto()));


	}

}
