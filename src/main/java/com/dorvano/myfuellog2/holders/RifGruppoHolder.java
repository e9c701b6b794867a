/*
 * Shows the refuel totals for one group of refuels (a period such as a week) in a list row. The
 * constructor caches a vehicle, the preferences, shared formatters and unit label strings. Each
 * bind first checks that the cached vehicle is still the active one, reloading it and its labels
 * if not. It then fills in litres, cost, distance, consumption, cost per 100 distance units, price
 * per unit and distance per day. bindRifSettimanaBifuel does the same for two-fuel vehicles,
 * splitting the totals into the primary fuel and the second fuel.
 */
package com.dorvano.myfuellog2.holders;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.oggetti.GruppoRifornimento;
import com.dorvano.myfuellog2.oggetti.PerCalcoloConsumo;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;

import java.text.NumberFormat;
import java.util.Locale;

public class RifGruppoHolder extends RecyclerView.ViewHolder {

	private final TextView tLitri;
	private final TextView tImporto;
	private final TextView tLitrix;
	private final TextView tImportox;
	private final TextView tLitri1;
	private final TextView tImporto1;
	private final TextView tLitriy;
	private final TextView tImportoy;
	private final TextView tChilometri;
	private final TextView tConsumo;
	private final TextView tEuroKm;
	private final TextView lEuroKm;
	private final TextView labLitri;
	private final TextView labLitri1;
	private final TextView labChilometri;
	private final TextView titolo;
	private final TextView labKmDay;
	private final TextView kmDay;
	private final Context context;

	private final NumberFormat currencyFormatter;
	private final NumberFormat integerFormatter;
	private final NumberFormat numberFormatter;

	private String strEfficienza;
	private String strChilometri;
	private String simboloCurrency;

	private SharedPreferences SP;

	/**
	 * Public so callers holding the row can reach the icon view. The row's tag is set to this
	 * holder, so the holder can also be recovered from the view itself.
	 */
	public View idThumb;

	/**
	 * Starts as the vehicle passed to the constructor. A bind replaces it whenever the
	 * "veicoloAttivo" preference names a different vehicle.
	 */
	private DbMezzo dbMezzo;

	public RifGruppoHolder(View v, DbMezzo dbMezzo_, SharedPreferences sp_) {
		super(v);

		dbMezzo = dbMezzo_;
		SP = sp_;
		context = DBAdapter.getInstance().getContext();

		simboloCurrency = TabAdapter.getInstance().getSimboloCurrency();
		strEfficienza = TabAdapter.getInstance().getStrEfficienza(dbMezzo);
		strChilometri = TabAdapter.getInstance().getStrChilometri(dbMezzo);

		currencyFormatter = TabAdapter.getInstance().getCurrencyFormatter();
		integerFormatter = NumberFormat.getIntegerInstance(Locale.getDefault());
		numberFormatter=NumberFormat.getNumberInstance(Locale.getDefault());

		tLitri= v.findViewById( R.id.litri);
		tImporto= v.findViewById( R.id.importo);
		tLitrix= v.findViewById( R.id.litrix);
		tImportox= v.findViewById( R.id.importox);
		tLitri1= v.findViewById( R.id.litri1);
		tImporto1= v.findViewById( R.id.importo1);
		tLitriy= v.findViewById( R.id.litriy);
		tImportoy= v.findViewById( R.id.importoy);
		tChilometri= v.findViewById( R.id.chilometri);
		tConsumo= v.findViewById( R.id.consumo);
		tEuroKm= v.findViewById( R.id.eurokm);
		lEuroKm= v.findViewById( R.id.labEurokm);
		labLitri= v.findViewById(R.id.labLitri);
		labLitri1= v.findViewById(R.id.labLitri1);
		labChilometri= v.findViewById(R.id.labChilometri);
		titolo = v.findViewById(R.id.titolo);
		labKmDay = v.findViewById(R.id.labKmDay);
		kmDay = v.findViewById(R.id.kmDay);

		v.setTag(this);
		idThumb = v.findViewById(R.id.icona);

	}

	public void bindRifSettimana(GruppoRifornimento singoloGruppo_) {

		String veicoloAttivo = SP.getString("veicoloAttivo", "");

		// Holders are recycled, so a row built for one vehicle can be bound after the user
		// switches vehicles. When that happens, the vehicle is reloaded and the distance and
		// efficiency label strings are rebuilt before anything is drawn.
		if ((dbMezzo == null) || (dbMezzo.getTabId() == null) || (!dbMezzo.getTabId().equals(veicoloAttivo))) {
			dbMezzo =  new SqlMezzo().getMezzo(veicoloAttivo);
			strChilometri = TabAdapter.getInstance().getStrChilometri(dbMezzo);
			strEfficienza = TabAdapter.getInstance().getStrEfficienza(dbMezzo);
		}

		labLitri.setText(TabAdapter.getInstance().getStrLitri1(dbMezzo));
		labChilometri.setText(TabAdapter.getInstance().getStrChilometriEsteso(dbMezzo));

		titolo.setText(singoloGruppo_.getTitolo());

		tLitri.setText(String.format(Locale.getDefault(), "%.2f", singoloGruppo_.getTotLitri()));
		tImporto.setText(currencyFormatter.format(singoloGruppo_.getTotImporto()));

		// distance unit 2: values are stored in minutes
		if (dbMezzo.getUnitaDistanza() == 2) {
			// For example, a total of 150 is shown as 2.50.
			tChilometri.setText(String.format(Locale.getDefault(), "%.2f", singoloGruppo_.getTotChilometri() /60.0));
		} else {
			tChilometri.setText(integerFormatter.format(singoloGruppo_.getTotChilometri()));
		}

		final double result;

		// A zero distance shows "--" for both consumption and cost per distance. This also keeps
		// the division further down from running with a zero divisor.
		if (singoloGruppo_.getTotChilometri() == 0) {
			tConsumo.setText("--");
			tEuroKm.setText("--");
		} else {

			// Consumption is computed only when both the distance and the quantity used for
			// consumption are non-zero. The calculator receives the total cost as well, and its
			// formatted description is shown.
			if ((singoloGruppo_.getKmPerConsumo() !=0) && (singoloGruppo_.getLitriPerConsumo() != 0)) {

				PerCalcoloConsumo perCalcolo = TabAdapter.getInstance().calcolaConsumo(dbMezzo, singoloGruppo_.getLitriPerConsumo(), singoloGruppo_.getKmPerConsumo(), singoloGruppo_.getTotImporto(), 1);

				tConsumo.setText(perCalcolo.getDescrizione());
			} else {
				tConsumo.setText("--");
			}

			// The first refuel's amount is taken off the total cost, and the rest is divided by
			// the total distance and scaled to a cost per 100 distance units.
			result = ((singoloGruppo_.getTotImporto() - singoloGruppo_.getImportoPrimoRif()) / singoloGruppo_.getTotChilometri()) * 100;
			tEuroKm.setText(numberFormatter.format(result));
		}

		// A non-empty consumption string already stored on the group wins over the value set
		// above, including "--".
		if ((singoloGruppo_.getConsumo() != null) && (!singoloGruppo_.getConsumo().equals(""))) {
			tConsumo.setText(singoloGruppo_.getConsumo());
		}

		if (singoloGruppo_.getTotLitri() > 0) {
			// Average price per unit of fuel, guarded against zero litres. For example, 60 spent
			// on 40 litres shows "(1.5000)".
			tImporto1.setText(String.format(Locale.getDefault(), "(%.4f)", singoloGruppo_.getTotImporto() / singoloGruppo_.getTotLitri()));
		} else {
			tImporto1.setText("");
		}

		tLitri1.setText(String.format(Locale.getDefault(), "(%d)", singoloGruppo_.getNumeroRifornimenti()));

		lEuroKm.setText(String.format(Locale.getDefault(),"%s/%d%s", simboloCurrency, 100, strChilometri));

		labKmDay.setText(String.format(Locale.getDefault(), "%s %s", strChilometri, context.getString(R.string.algg)));

		// In distance unit 2 the daily figure is in minutes. It is rounded to a whole number of
		// minutes and turned into a period string instead of a decimal.
		if (dbMezzo.getUnitaDistanza() == 2) {
			kmDay.setText(TabAdapter.getPeriodoDaMinuti( (int) Math.round(singoloGruppo_.getKmAlGiorno())));
		} else {
			kmDay.setText(String.format(Locale.getDefault(), "%.2f", singoloGruppo_.getKmAlGiorno()));
		}

	}

	/**
	 * The group totals include both fuels, and the fields ending in 1 hold the second fuel's
	 * share. The first block therefore shows totals minus that share, and the x and y fields show
	 * the second fuel itself.
	 */
	public void bindRifSettimanaBifuel(GruppoRifornimento singoloGruppo_) {

		String veicoloAttivo = SP.getString("veicoloAttivo", "");

		if ((dbMezzo == null) || (dbMezzo.getTabId() == null) || (!dbMezzo.getTabId().equals(veicoloAttivo))) {
			dbMezzo =  new SqlMezzo().getMezzo(veicoloAttivo);
			strChilometri = TabAdapter.getInstance().getStrChilometri(dbMezzo);
			strEfficienza = TabAdapter.getInstance().getStrEfficienza(dbMezzo);
		}

		labLitri.setText(TabAdapter.getInstance().getStrLitri1(dbMezzo));
		labChilometri.setText(TabAdapter.getInstance().getStrChilometriEsteso(dbMezzo));

		titolo.setText(singoloGruppo_.getTitolo());

		// The primary-fuel quantity is the total minus the second fuel's share. For example, 50
		// total with 20 of the second fuel shows 30.00.
		tLitri.setText(String.format(Locale.getDefault(), "%.2f", (singoloGruppo_.getTotLitri() - singoloGruppo_.getTotLitri1())));
		tImporto.setText(currencyFormatter.format(singoloGruppo_.getTotImporto() - singoloGruppo_.getTotImporto1()));
		tChilometri.setText(integerFormatter.format(singoloGruppo_.getTotChilometri()));

		final double result;

		if (singoloGruppo_.getTotChilometri() == 0) {
			tConsumo.setText("--");
			tEuroKm.setText("--");
		} else {

			if ((singoloGruppo_.getKmPerConsumo() !=0) && (singoloGruppo_.getLitriPerConsumo() != 0)) {
				PerCalcoloConsumo perCalcolo = TabAdapter.getInstance().calcolaConsumo(dbMezzo, singoloGruppo_.getLitriPerConsumo(), singoloGruppo_.getKmPerConsumo(), singoloGruppo_.getTotImporto(), 1);

				tConsumo.setText(perCalcolo.getDescrizione());
			} else {
				tConsumo.setText("--");
			}

			// Uses the combined cost of both fuels, minus the first refuel's amount, over the
			// total distance.
			result = ((singoloGruppo_.getTotImporto() - singoloGruppo_.getImportoPrimoRif()) / singoloGruppo_.getTotChilometri()) * 100;
			tEuroKm.setText(numberFormatter.format(result));
		}

		// The primary-fuel price per unit uses the same subtraction for cost and quantity. It is
		// skipped when the primary quantity is not positive.
		if ((singoloGruppo_.getTotLitri() - singoloGruppo_.getTotLitri1()) > 0) {
			tImporto1.setText(String.format(Locale.getDefault(), "(%.4f)", (singoloGruppo_.getTotImporto() - singoloGruppo_.getTotImporto1()) / (singoloGruppo_.getTotLitri() - singoloGruppo_.getTotLitri1())));
		} else {
			tImporto1.setText("");
		}

		// The primary-fuel refuel count is the total count minus the second-fuel count.
		tLitri1.setText(String.format(Locale.getDefault(), "(%d)", (singoloGruppo_.getNumeroRifornimenti() - singoloGruppo_.getNumeroRifornimenti1())));

		// The second-fuel row is filled only when at least one second-fuel refuel exists.
		// Otherwise its fields are cleared, so a recycled row never shows another group's figures.
		if (singoloGruppo_.getNumeroRifornimenti1() > 0) {
			// The unit label for the second fuel is taken from the abbreviated unit array, indexed
			// by the vehicle's second unit.
			labLitri1.setText(context.getResources().getStringArray(R.array.fuel_unit_abbrev)[dbMezzo.getUm2()]);
			tLitriy.setText(String.format(Locale.getDefault(), "(%d)", singoloGruppo_.getNumeroRifornimenti1()));
			tLitrix.setText(String.format(Locale.getDefault(), "%.2f", singoloGruppo_.getTotLitri1()));
			tImportox.setText(currencyFormatter.format(singoloGruppo_.getTotImporto1()));

			if (singoloGruppo_.getTotLitri1() > 0) {
				tImportoy.setText(String.format(Locale.getDefault(), "(%.4f)", singoloGruppo_.getTotImporto1() / singoloGruppo_.getTotLitri1()));
			} else {
				tImportoy.setText("");
			}
		} else {
			labLitri1.setText("");

			tLitrix.setText("");
			tLitriy.setText("");
			tImportox.setText("");
			tImportoy.setText("");
		}

		lEuroKm.setText(String.format(Locale.getDefault(),"%s/%d%s", simboloCurrency, 100, strChilometri));

		labKmDay.setText(String.format(Locale.getDefault(), "%s %s", strChilometri, context.getString(R.string.algg)));
		// Unlike bindRifSettimana, the daily figure here is always printed as a two-decimal
		// number.
		kmDay.setText(String.format(Locale.getDefault(), "%.2f", singoloGruppo_.getKmAlGiorno()));

	}

}
