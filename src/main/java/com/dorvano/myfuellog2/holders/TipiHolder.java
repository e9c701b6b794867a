/*
 * A RecyclerView row holder for one expense type in a list. It shows the type's name, its icon,
 * how often it recurs and whether it is active. Its colours depend on the app theme, and the
 * vehicle passed to the constructor sets the distance unit and label. The handle view is public so
 * code outside the holder can reach it.
 */
package com.dorvano.myfuellog2.holders;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.myfuellog2.MyApplication;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.oggetti.IconaSpesa;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.dorvano.myfuellog2.tabdb.DbTipoSpesa;
import com.mikepenz.iconics.IconicsDrawable;

import java.text.NumberFormat;

public class TipiHolder extends RecyclerView.ViewHolder {

	private final TextView nome;
	private final ImageView icona;
	private final ImageView colore;
	private final TextView periodo;
	private final TextView odo;
	private final TextView carburante1;
	private final TextView carburante2;
	private final TextView consumo;
	private final TextView consumo2;
	private final TextView attenzione;
	private final TextView note;
	public final ImageView handleView;
	private final Context context;
	private final DbMezzo dbMezzo;

	/**
	 * Default-locale formatters. The integer one groups digits by locale, for example 15000
	 * becomes "15,000" in a US locale.
	 */
	private NumberFormat integerFormatter = NumberFormat.getIntegerInstance();
	private NumberFormat decimalFormatter = NumberFormat.getNumberInstance();


	public TipiHolder(View itemView, DbMezzo dbMezzo) {
		super(itemView);
		this.dbMezzo = dbMezzo;
		context = DBAdapter.getInstance().getContext();
		periodo = itemView.findViewById(R.id.periodo);
		nome = itemView.findViewById(R.id.nome);
		icona = itemView.findViewById(R.id.icona);
		colore = itemView.findViewById(R.id.colore);
		odo = itemView.findViewById(R.id.dettagli3);
		carburante1 = itemView.findViewById(R.id.carburante1);
		carburante2 = itemView.findViewById(R.id.carburante2);
		consumo = itemView.findViewById(R.id.consumo);
		consumo2 = itemView.findViewById(R.id.consumo2);
		attenzione = itemView.findViewById(R.id.attenzione);
		note = itemView.findViewById(R.id.note);
		handleView = itemView.findViewById(R.id.handle);
    }

	public void bindTipoLista(DbTipoSpesa tipoSpesa) {
        // The icon uses the same fallback order as the timeline rows: a bitmap, then a coloured
        // icon font glyph at 48dp, then a resource id.
        nome.setText(tipoSpesa.getNomeScelto());

		IconaSpesa ic = DBAdapter.getInstance().getIconaSpesa(tipoSpesa.getIcona());
		if (ic.getBitmap() != null) {
			icona.setImageBitmap(ic.getBitmap());
		} else if (ic.getIcon() != null) {
			icona.setImageDrawable(new IconicsDrawable(context)
					.icon(ic.getIcon())
					.color(ic.getColor())
					.sizeDp(48));
		} else {
			icona.setImageResource(ic.getResId());
		}

		// The recurrence text stays empty unless years, months, days or distance is positive. Each
		// positive part is appended with a trailing space, so years 1 and distance 15000 give
		// "<Every> 1 <Years> <or> 15,000 <distance label> ".
		String periodoSped = "";
		if ((tipoSpesa.getAnni() > 0)||(tipoSpesa.getMesi() > 0) ||
            (tipoSpesa.getGiorni() > 0) || (tipoSpesa.getOdo() > 0)) {
			periodoSped = String.format("%s ", context.getString(R.string.Every));
			boolean scrittaPeriodo = false;
			if (tipoSpesa.getAnni() > 0) {
				periodoSped = periodoSped + String.format("%s %s ",
						tipoSpesa.getAnni(), context.getString(R.string.Years));
				scrittaPeriodo = true;
			}
			if (tipoSpesa.getMesi() > 0) {
				periodoSped = periodoSped + String.format("%s %s ",
						tipoSpesa.getMesi(), context.getString(R.string.Months));
				scrittaPeriodo = true;
			}
            if (tipoSpesa.getGiorni() > 0) {
                periodoSped = periodoSped + String.format("%s %s ",
                        tipoSpesa.getGiorni(), context.getString(R.string.Days));
				scrittaPeriodo = true;
            }
            if (tipoSpesa.getOdo() > 0) {
            	int valorePeriod;
				// With distance unit 2 the stored value is divided by 60 using integer division,
				// so 150 becomes 2 and 59 becomes 0.
				if (dbMezzo.getUnitaDistanza() == 2) {
					valorePeriod = tipoSpesa.getOdo() / 60;
				} else {
					valorePeriod = tipoSpesa.getOdo();
				}
            	// The "or" word is put before the distance only when a time part has already been
            	// written.
            	if (!scrittaPeriodo) {
					periodoSped = periodoSped + String.format("%s %s ",
							integerFormatter.format(valorePeriod), TabAdapter.getInstance().getStrChilometriEsteso(dbMezzo));
				} else {
					periodoSped = periodoSped + String.format("%s %s %s ", context.getString(R.string.or),
							integerFormatter.format(valorePeriod), TabAdapter.getInstance().getStrChilometriEsteso(dbMezzo));
				}
            }
		}
		periodo.setText(periodoSped);
		// Theme 1 uses white for active and grey 500 for inactive names; other themes use black
		// and grey 600. An inactive type (attivo 0) also shows the not-active note, and an active
		// one clears it, since holders are reused.
		if (MyApplication.getInstance().getNumeroTema()==1) {
			if (tipoSpesa.getAttivo() == 0) {
				note.setText(context.getString(R.string.NonAttivo));
				nome.setTextColor(ContextCompat.getColor(context, R.color.grey_500));
			} else {
				note.setText("");
				nome.setTextColor(ContextCompat.getColor(context, R.color.white));
			}
		} else {
			if (tipoSpesa.getAttivo() == 0) {
				note.setText(context.getString(R.string.NonAttivo));
				nome.setTextColor(ContextCompat.getColor(context, R.color.grey_600));
			} else {
				note.setText("");
				nome.setTextColor(ContextCompat.getColor(context, R.color.black));
			}
		}

    }
}
