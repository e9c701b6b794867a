/*
 * Shows refuel statistics grouped by fuel station in a list row. The constructor caches the views,
 * the default shared preferences, formatters and unit label strings for the vehicle it was given.
 * bindRifMarche reloads the vehicle when the active one in preferences differs. It then picks full
 * or abbreviated unit labels depending on whether the vehicle is bifuel, and fills in the station
 * name, distance, quantity, two consumption descriptions, the refuel count, price per unit and
 * cost per 100 distance units.
 */
package com.dorvano.myfuellog2.holders;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.oggetti.MarcheBenzinaConsumo;
import com.dorvano.myfuellog2.oggetti.PerCalcoloConsumo;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;

import java.text.NumberFormat;
import java.util.Locale;

public class RifMarcheHolder extends RecyclerView.ViewHolder {

	private final TextView tNome;
	private final TextView tKm;
	private final TextView tQuantita;
	private final TextView tConsumo;
	private final TextView tConsumo2;
	private final TextView tNumRif;
	private final TextView tEKm;
	private final TextView tELt;
	private final TextView labKm;
	private final TextView labQuantita;
	private final Context context;

	private final NumberFormat currencyFormatter;
	private final NumberFormat integerFormatter;
	private final NumberFormat numberFormatter;

	private String strEfficienza;
	private String strChilometri;
	private String simboloCurrency;

	public View idThumb;

	/**
	 * Read from the default shared preferences of the DBAdapter context, not passed in by the
	 * caller.
	 */
	private SharedPreferences SP;

	private DbMezzo dbMezzo;

	/**
	 * The vehicle passed here only seeds the label strings. Each bind may swap it for the active
	 * vehicle.
	 */
	public RifMarcheHolder(View v, DbMezzo dbMezzo_) {
		super(v);

		dbMezzo = dbMezzo_;
		context = DBAdapter.getInstance().getContext();

		SP = PreferenceManager.getDefaultSharedPreferences(context);

		simboloCurrency = TabAdapter.getInstance().getSimboloCurrency();
		strEfficienza = TabAdapter.getInstance().getStrEfficienza(dbMezzo);
		strChilometri = TabAdapter.getInstance().getStrChilometri(dbMezzo);

		currencyFormatter = TabAdapter.getInstance().getCurrencyFormatter();
		integerFormatter = NumberFormat.getIntegerInstance(Locale.getDefault());
		numberFormatter=NumberFormat.getNumberInstance(Locale.getDefault());

		tNome= v.findViewById( R.id.nome);
		tKm= v.findViewById( R.id.km);
		tQuantita= v.findViewById( R.id.quantita);
		tConsumo= v.findViewById( R.id.consumo);
		tConsumo2= v.findViewById( R.id.consumo2);
		tNumRif= v.findViewById( R.id.num_rif);
		tEKm= v.findViewById( R.id.prezzo_ekm);
		tELt= v.findViewById( R.id.prezzo_elt);
		labKm= v.findViewById(R.id.labKm);
		labQuantita= v.findViewById(R.id.labQuantita);

		v.setTag(this);
		idThumb = v.findViewById(R.id.icona);

	}

	public void bindRifMarche(MarcheBenzinaConsumo singoloGruppo_) {

		double result;

		String veicoloAttivo = SP.getString("veicoloAttivo", "");

		// Compares the cached vehicle's id with the "veicoloAttivo" preference. On a mismatch it
		// reloads the vehicle and rebuilds the distance and efficiency strings, since recycled
		// rows can outlive a vehicle switch.
		if (!dbMezzo.getTabId().equals(veicoloAttivo)) {
			dbMezzo =  new SqlMezzo().getMezzo(veicoloAttivo);
			strChilometri = TabAdapter.getInstance().getStrChilometri(dbMezzo);
			strEfficienza = TabAdapter.getInstance().getStrEfficienza(dbMezzo);
		}

		String misura = context.getResources().getStringArray(R.array.fuel_unit_abbrev)[dbMezzo.getUm1()];

		// bifuel vehicle: labels also show the primary fuel type
		if (dbMezzo.getAlimentazione2() != 0) {
			labQuantita.setText(String.format(Locale.getDefault(), "%s (%s)", context.getResources().getStringArray(R.array.fuel_unit_abbrev)[dbMezzo.getUm1()], context.getResources().getStringArray(R.array.fuel_types_abbrev)[dbMezzo.getAlimentazione1()]));
			labKm.setText(String.format(Locale.getDefault(), "%s (%s)", context.getResources().getStringArray(R.array.distance_unit_abbrev)[dbMezzo.getUnitaDistanza()], context.getResources().getStringArray(R.array.fuel_types_abbrev)[dbMezzo.getAlimentazione1()]));
		} else {
			// A single-fuel vehicle gets the full unit names, indexed by the vehicle's unit codes.
			labQuantita.setText(context.getResources().getStringArray(R.array.fuel_unit)[dbMezzo.getUm1()]);
			labKm.setText(context.getResources().getStringArray(R.array.distance_unit)[dbMezzo.getUnitaDistanza()]);

		}

		tKm.setText(integerFormatter.format(singoloGruppo_.getChilometri()));

		// An empty station name shows a localized "without station" text instead of a blank.
		if (singoloGruppo_.getNomeVero().equals("")) {
			tNome.setText(context.getString(R.string.without_station));
		} else {
			tNome.setText(singoloGruppo_.getNomeVero());
		}

		tQuantita.setText(String.format(Locale.getDefault(), "%.2f", singoloGruppo_.getQuantita()));

		// Consumption is computed only with non-zero distance and a non-zero quantity used for
		// consumption. The alternative description goes to the first field and the main
		// description to the second.
		if ((singoloGruppo_.getChilometri() != 0) &&(singoloGruppo_.getQuantitaPerCalcolo() != 0)) {
			PerCalcoloConsumo perCalcolo = TabAdapter.getInstance().calcolaConsumo(dbMezzo, singoloGruppo_.getQuantitaPerCalcolo(), singoloGruppo_.getChilometri(), singoloGruppo_.getImporto(), 1);

			tConsumo.setText(perCalcolo.getDescrizioneAlt());
			tConsumo2.setText(perCalcolo.getDescrizione());
		} else {
			tConsumo.setText("--");
			tConsumo2.setText("--");
		}

		// Average price per unit of fuel. For example, 90 spent on 60 units gives 1.5000, shown
		// with the currency symbol and the abbreviated unit.
		result = singoloGruppo_.getImporto() / singoloGruppo_.getQuantita();
		tNumRif.setText(String.format(Locale.getDefault(), "#%d", singoloGruppo_.getQuanteVolte()));
		double resultKm = (singoloGruppo_.getImporto() / singoloGruppo_.getChilometri()) * 100;
		tELt.setText(String.format(Locale.getDefault(), "%.4f %s/%s", result, simboloCurrency, context.getResources().getStringArray(R.array.fuel_unit_abbrev)[dbMezzo.getUm1()]));
		tEKm.setText(singoloGruppo_.getChilometri() != 0 ? String.format(Locale.getDefault(), "%.2f %s/100%s", resultKm, simboloCurrency, strChilometri) : "--");

	}

}
