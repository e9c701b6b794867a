/*
 * Turns one expense group into a RecyclerView item. The constructor looks up and caches every
 * view, formatter and typeface once. bindGruppoSpesa refills them each time the holder is reused.
 * For each expense it works out the cost per distance unit over the group's km span, the cost per
 * day and the amount. The first fourteen expenses go into fixed layout rows, and any more are
 * built as TableRows at runtime. After the loop it hides the unused fixed rows and decides whether
 * to show the totals row and the yearly average row.
 */
package com.dorvano.myfuellog2.holders;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.myfuellog2.MyApplication;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.oggetti.DbRaggruppamentoSpesa;
import com.dorvano.myfuellog2.oggetti.DbRigaSpesa;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.tabdb.DbMezzo;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * The DbMezzo passed to the constructor stays with the holder for its whole life and sets the
 * distance unit text that every bind shows.
 */
public class SpeseGruppoHolder extends RecyclerView.ViewHolder{


	private DbMezzo dbMezzo;
	private Context context;
	/**
	 * Distance unit text for dbMezzo, read once in the constructor and used as the suffix of the
	 * totals label; the header instead fetches the unit again on each bind.
	 */
	private String scrittaKm;
	/**
	 * cf formats per-day costs and cf1 per-distance costs, both with exactly two decimals in the
	 * default locale; cf2 comes from TabAdapter and formats amounts.
	 */
	private NumberFormat cf, cf1, cf2;
	private LinearLayout testata;
	private TextView testataNome, testataKm, testataDay, testataTot;
	/**
	 * Fourteen fixed row layouts filled in order by the bind, then the totals row and the average
	 * row; expenses past the fourteenth do not use these fields.
	 */
	private LinearLayout riga1, riga2, riga3, riga4, riga5, riga6, riga7,
			riga8, riga9, riga10, riga11, riga12, riga13, riga14, totaleOk, rigaMedia;

	/**
	 * Each fixed row has four cells sharing its index: label, cost per distance unit, cost per day
	 * and amount.
	 */
	private TextView spesa1, km1, giorno1, totale1, spesa2, km2, giorno2,
			totale2, spesa3, km3, giorno3, totale3, spesa4, km4, giorno4, totale4,
			spesa5, km5, giorno5, totale5, spesa6, km6, giorno6, totale6, spesa7,
			km7, giorno7, totale7, spesa8, km8, giorno8, totale8, spesa9, km9,
			giorno9, totale9, spesa10, km10, giorno10, totale10, spesa11, km11,
			giorno11, totale11, spesa12, km12, giorno12, totale12, spesa13, km13,
			giorno13, totale13, spesa14, km14, giorno14, totale14;
	private TextView spesaTot, kmTot, giornoTot, totaleTot;
	private TextView spesaMedia, kmMedia, giornoMedia, totaleMedia;
	/**
	 * Public reference to the R.id.icona view, so code outside the holder can reach it.
	 */
	public View idThumb;
	/**
	 * Condensed typefaces: tf for the label cell and tfb for the three numeric cells of
	 * runtime-built rows.
	 */
	private Typeface tf, tfb;

	public SpeseGruppoHolder(View itemView, DbMezzo mezzo) {
		super(itemView);
		dbMezzo = mezzo;
		// The context comes from the DBAdapter singleton rather than from itemView, and serves
		// string lookups, colours and the views created at bind time.
		context = DBAdapter.getInstance().getContext();
		scrittaKm = TabAdapter.getInstance().getStrChilometri(dbMezzo);
		// Minimum and maximum fraction digits are both 2, so 4 prints as 4.00 and 0.125 is rounded
		// to two places.
		cf = NumberFormat.getNumberInstance(Locale.getDefault());
		cf.setMaximumFractionDigits(2);
		cf.setMinimumFractionDigits(2);
		cf1 = NumberFormat.getNumberInstance(Locale.getDefault());
		cf1.setMaximumFractionDigits(2);
		cf1.setMinimumFractionDigits(2);
		cf2 = TabAdapter.getInstance().getCurrencyFormatter();

		testata = itemView.findViewById(R.id.testata);
		testataNome = itemView.findViewById(R.id.testata_nome);
		testataKm = itemView.findViewById(R.id.testata_km);
		testataDay = itemView.findViewById(R.id.testata_day);
		testataTot = itemView.findViewById(R.id.testata_tot);

		riga1 = itemView.findViewById(R.id.riga1);
		riga2 = itemView.findViewById(R.id.riga2);
		riga3 = itemView.findViewById(R.id.riga3);
		riga4 = itemView.findViewById(R.id.riga4);
		riga5 = itemView.findViewById(R.id.riga5);
		riga6 = itemView.findViewById(R.id.riga6);
		riga7 = itemView.findViewById(R.id.riga7);
		riga8 = itemView.findViewById(R.id.riga8);
		riga9 = itemView.findViewById(R.id.riga9);
		riga10 = itemView.findViewById(R.id.riga10);
		riga11 = itemView.findViewById(R.id.riga11);
		riga12 = itemView.findViewById(R.id.riga12);
		riga13 = itemView.findViewById(R.id.riga13);
		riga14 = itemView.findViewById(R.id.riga14);
		totaleOk = itemView.findViewById(R.id.totaleOk);
		rigaMedia = itemView.findViewById(R.id.rigaMedia);

		spesa1 = itemView.findViewById(R.id.spesa1);
		km1 = itemView.findViewById(R.id.km1);
		giorno1 = itemView.findViewById(R.id.giorno1);
		totale1 = itemView.findViewById(R.id.totale1);
		spesa2 = itemView.findViewById(R.id.spesa2);
		km2 = itemView.findViewById(R.id.km2);
		giorno2 = itemView.findViewById(R.id.giorno2);
		totale2 = itemView.findViewById(R.id.totale2);
		spesa3 = itemView.findViewById(R.id.spesa3);
		km3 = itemView.findViewById(R.id.km3);
		giorno3 = itemView.findViewById(R.id.giorno3);
		totale3 = itemView.findViewById(R.id.totale3);
		spesa4 = itemView.findViewById(R.id.spesa4);
		km4 = itemView.findViewById(R.id.km4);
		giorno4 = itemView.findViewById(R.id.giorno4);
		totale4 = itemView.findViewById(R.id.totale4);
		spesa5 = itemView.findViewById(R.id.spesa5);
		km5 = itemView.findViewById(R.id.km5);
		giorno5 = itemView.findViewById(R.id.giorno5);
		totale5 = itemView.findViewById(R.id.totale5);
		spesa6 = itemView.findViewById(R.id.spesa6);
		km6 = itemView.findViewById(R.id.km6);
		giorno6 = itemView.findViewById(R.id.giorno6);
		totale6 = itemView.findViewById(R.id.totale6);
		spesa7 = itemView.findViewById(R.id.spesa7);
		km7 = itemView.findViewById(R.id.km7);
		giorno7 = itemView.findViewById(R.id.giorno7);
		totale7 = itemView.findViewById(R.id.totale7);
		spesa8 = itemView.findViewById(R.id.spesa8);
		km8 = itemView.findViewById(R.id.km8);
		giorno8 = itemView.findViewById(R.id.giorno8);
		totale8 = itemView.findViewById(R.id.totale8);
		spesa9 = itemView.findViewById(R.id.spesa9);
		km9 = itemView.findViewById(R.id.km9);
		giorno9 = itemView.findViewById(R.id.giorno9);
		totale9 = itemView.findViewById(R.id.totale9);
		spesa10 = itemView.findViewById(R.id.spesa10);
		km10 = itemView.findViewById(R.id.km10);
		giorno10 = itemView.findViewById(R.id.giorno10);
		totale10 = itemView.findViewById(R.id.totale10);
		spesa11 = itemView.findViewById(R.id.spesa11);
		km11 = itemView.findViewById(R.id.km11);
		giorno11 = itemView.findViewById(R.id.giorno11);
		totale11 = itemView.findViewById(R.id.totale11);
		spesa12 = itemView.findViewById(R.id.spesa12);
		km12 = itemView.findViewById(R.id.km12);
		giorno12 = itemView.findViewById(R.id.giorno12);
		totale12 = itemView.findViewById(R.id.totale12);
		spesa13 = itemView.findViewById(R.id.spesa13);
		km13 = itemView.findViewById(R.id.km13);
		giorno13 = itemView.findViewById(R.id.giorno13);
		totale13 = itemView.findViewById(R.id.totale13);
		spesa14 = itemView.findViewById(R.id.spesa14);
		km14 = itemView.findViewById(R.id.km14);
		giorno14 = itemView.findViewById(R.id.giorno14);
		totale14 = itemView.findViewById(R.id.totale14);

		spesaTot = itemView.findViewById(R.id.spesaTot);
		kmTot = itemView.findViewById(R.id.kmTot);
		giornoTot = itemView.findViewById(R.id.giornoTot);
		totaleTot = itemView.findViewById(R.id.totaleTot);

		spesaMedia = itemView.findViewById(R.id.spesaMedia);
		kmMedia = itemView.findViewById(R.id.kmMedia);
		giornoMedia = itemView.findViewById(R.id.giornoMedia);
		totaleMedia = itemView.findViewById(R.id.totaleMedia);

		// Storing the holder as the view's tag lets code that only has the item view get back to
		// this holder.
		itemView.setTag(this);
		idThumb = itemView.findViewById(R.id.icona);
		// Built once per holder so binds do not create new Typeface objects for every runtime row.
		tf = Typeface.create("sans-serif-condensed", Typeface.NORMAL);
		tfb = Typeface.create("sans-serif-condensed", Typeface.BOLD);
	}


	/**
	 * Reads the rows of gruppoSpesa in order and derives three figures for each one. It keeps
	 * running sums for the totals row and counts rows in riga. That count decides which fixed rows
	 * are shown and whether runtime rows are needed. The fixed rows are made visible here but are
	 * only hidden after the loop, so every bind must run to the end to clear rows left over from
	 * an earlier group.
	 */
	public void bindGruppoSpesa(DbRaggruppamentoSpesa gruppoSpesa) {
		// Runtime rows are added to testata, and a recycled holder would otherwise keep the extra
		// rows from the group it showed before.
		testata.removeAllViews();

		testataNome.setText(gruppoSpesa.getPeriodo());
		// The alKM string is used as a format pattern with the distance unit as its only argument.
		testataKm.setText(String.format(context.getString(R.string.alKM),TabAdapter.getInstance().getStrChilometri(dbMezzo)));
		testataDay.setText(context.getString(R.string.algg));
		testataTot.setText(context.getString(R.string.expense));

		// Overwritten on each pass, so after the loop it holds the day count of the last row in
		// the group; the yearly average relies on that.
		int ultimiGiorni = 0;
		int riga = 0, numeroSpese = 0, tipoPeriodo;
		double giornoTemp, kmTemp, totale;
		double totaleGiorno = 0, totaleKm = 0, totaleImporto = 0;
		String kmString, giornoString, totaleString, causale;
		// Read once here for the totals decision, though later checks call the getter again.
		tipoPeriodo = gruppoSpesa.getTipoPeriodo();
		// riga and numeroSpese both grow by one per row and end equal; an empty list leaves both
		// at 0.
		for(DbRigaSpesa ras: gruppoSpesa.getRigaSpesa()){
			ultimiGiorni = ras.getGiorni();
			System.out.println("aaa Giorni = "+ultimiGiorni);
			riga++;
			// The row's icon file name, without its .png ending, is the key used to look up the
			// expense description.
			causale = DBAdapter.getInstance().getDescrizioneSpesa(ras.getIcona().replace(".png", ""));
			// Cost per distance unit needs a positive day count, visible amounts and a km span
			// above zero, which also rules out division by zero. Example: amount 120 over minKm
			// 14000 and maxKm 15000 gives 120 / 1000 = 0.12. If any check fails the cell stays
			// empty and the row adds 0.
			if (ras.getGiorni() > 0 && !ras.isNoVisualizzaImporti() && gruppoSpesa.getMaxKm() > gruppoSpesa.getMinKm()) {
				kmTemp = ras.getImporto() / (gruppoSpesa.getMaxKm()-gruppoSpesa.getMinKm());
				kmString = cf1.format(kmTemp);
			} else {
				kmTemp = 0;
				kmString = "";
			}

			// Cost per day divides the amount by the row's own days. Example: 120 over 30 days
			// gives 4.00. Zero days or hidden amounts leave the cell blank.
			if (ras.getGiorni() >= 1 && !ras.isNoVisualizzaImporti()){
				giornoTemp = ras.getImporto() / ras.getGiorni();
				giornoString = cf.format(giornoTemp);
			} else{
				giornoTemp = 0;
				giornoString = "";
			}

			// The amount is always formatted with the currency formatter and counted, even when
			// isNoVisualizzaImporti hides the derived figures.
			totale = ras.getImporto();
			totaleString = cf2.format(totale);


			// The totals sum the per-row figures, so the total cost per day is the sum of each
			// row's rate, not the total amount over total days; blank rows add 0.
			totaleGiorno += giornoTemp;
			totaleKm += kmTemp;
			totaleImporto += totale;
			numeroSpese++;

			// Rows 1 to 14 map onto the fixed layouts by position; row 15 and later fall to the
			// final branch.
			if (riga == 1) {
				riga1.setVisibility(View.VISIBLE);
				spesa1.setText(causale);
				km1.setText(kmString);
				giorno1.setText(giornoString);
				totale1.setText(totaleString);
			} else if (riga == 2) {
				riga2.setVisibility(View.VISIBLE);
				spesa2.setText(causale);
				km2.setText(kmString);
				giorno2.setText(giornoString);
				totale2.setText(totaleString);
			} else if (riga == 3) {
				riga3.setVisibility(View.VISIBLE);
				spesa3.setText(causale);
				km3.setText(kmString);
				giorno3.setText(giornoString);
				totale3.setText(totaleString);
			} else if (riga == 4) {
				riga4.setVisibility(View.VISIBLE);
				spesa4.setText(causale);
				km4.setText(kmString);
				giorno4.setText(giornoString);
				totale4.setText(totaleString);
			} else if (riga == 5) {
				riga5.setVisibility(View.VISIBLE);
				spesa5.setText(causale);
				km5.setText(kmString);
				giorno5.setText(giornoString);
				totale5.setText(totaleString);
			} else if (riga == 6) {
				riga6.setVisibility(View.VISIBLE);
				spesa6.setText(causale);
				km6.setText(kmString);
				giorno6.setText(giornoString);
				totale6.setText(totaleString);
			} else if (riga == 7) {
				riga7.setVisibility(View.VISIBLE);
				spesa7.setText(causale);
				km7.setText(kmString);
				giorno7.setText(giornoString);
				totale7.setText(totaleString);
			} else if (riga == 8) {
				riga8.setVisibility(View.VISIBLE);
				spesa8.setText(causale);
				km8.setText(kmString);
				giorno8.setText(giornoString);
				totale8.setText(totaleString);
			} else if (riga == 9) {
				riga9.setVisibility(View.VISIBLE);
				spesa9.setText(causale);
				km9.setText(kmString);
				giorno9.setText(giornoString);
				totale9.setText(totaleString);
			} else if (riga == 10) {
				riga10.setVisibility(View.VISIBLE);
				spesa10.setText(causale);
				km10.setText(kmString);
				giorno10.setText(giornoString);
				totale10.setText(totaleString);
			} else if (riga == 11) {
				riga11.setVisibility(View.VISIBLE);
				spesa11.setText(causale);
				km11.setText(kmString);
				giorno11.setText(giornoString);
				totale11.setText(totaleString);
			} else if (riga == 12) {
				riga12.setVisibility(View.VISIBLE);
				spesa12.setText(causale);
				km12.setText(kmString);
				giorno12.setText(giornoString);
				totale12.setText(totaleString);
			} else if (riga == 13) {
				riga13.setVisibility(View.VISIBLE);
				spesa13.setText(causale);
				km13.setText(kmString);
				giorno13.setText(giornoString);
				totale13.setText(totaleString);
			} else if (riga == 14) {
				riga14.setVisibility(View.VISIBLE);
				spesa14.setText(causale);
				km14.setText(kmString);
				giorno14.setText(giornoString);
				totale14.setText(totaleString);
			} else {
				// rows beyond the 14 fixed ones are built at runtime
				TableRow textViewRow = new TableRow(context);
				// The row is filled with match-parent width and wrap-content height, and then
				// added to testata after the fixed rows.
				textViewRow.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 10.0f));

				/*            PRIMO TEXTVIEW				 */
				TextView textView = new TextView(context);
				// Zero width plus weights lets the four cells split the row 3:2:2:3, with the
				// label and amount columns wider than the two rate columns.
				textView.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 3.0f));
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				textView.setText(DBAdapter.getInstance().getDescrizioneSpesa(ras.getIcona().replace(".png", "")));
				// Theme number 1 gets white text and any other theme gets black; each of the four
				// cells repeats this check.
				if (MyApplication.getInstance().getNumeroTema() == 1)
					textView.setTextColor(ContextCompat.getColor(context,R.color.white));
				else
					textView.setTextColor(ContextCompat.getColor(context,R.color.black));
				textView.setTypeface(tf);
				textViewRow.addView(textView);

				/*            SECONDO TEXTVIEW				 */
				TextView textView1 = new TextView(context);
				textView1.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 2.0f));
				textView1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				textView1.setGravity(android.view.Gravity.END | android.view.Gravity.CENTER_VERTICAL);
				// Same condition and formula as the per-distance cell of the fixed rows. The value
				// was already added to the totals earlier in this pass, so here it is only shown.
				if (ras.getGiorni() > 0 && !ras.isNoVisualizzaImporti() && gruppoSpesa.getMaxKm() > gruppoSpesa.getMinKm()) {
					kmTemp = ras.getImporto() / (gruppoSpesa.getMaxKm()-gruppoSpesa.getMinKm());
					kmString = cf1.format(kmTemp);
					textView1.setText(kmString);
				} else
					textView1.setText("");
				textView1.setTypeface(tfb);
				if (MyApplication.getInstance().getNumeroTema() == 1)
					textView1.setTextColor(ContextCompat.getColor(context,R.color.white));
				else
					textView1.setTextColor(ContextCompat.getColor(context,R.color.black));
				textViewRow.addView(textView1);

				/*            TERZO TEXTVIEW				 */
				TextView textView2 = new TextView(context);
				textView2.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 2.0f));
				textView2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				textView2.setGravity(android.view.Gravity.END | android.view.Gravity.CENTER_VERTICAL);
				// Same per-day rule as for the fixed rows: at least one day and visible amounts,
				// otherwise blank.
				if (ras.getGiorni() >= 1 && !ras.isNoVisualizzaImporti()) {
					giornoTemp = ras.getImporto() / ras.getGiorni();
					giornoString = cf.format(giornoTemp);
					textView2.setText(giornoString);
				} else
					textView2.setText("");
				textView2.setTypeface(tfb);
				if (MyApplication.getInstance().getNumeroTema() == 1)
					textView2.setTextColor(ContextCompat.getColor(context, R.color.white));
				else
					textView2.setTextColor(ContextCompat.getColor(context, R.color.black));
				textViewRow.addView(textView2);

				/*            QUARTO TEXTVIEW				 */
				TextView textView3 = new TextView(context);
				textView3.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 3.0f));
				textView3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				textView3.setGravity(android.view.Gravity.END | android.view.Gravity.CENTER_VERTICAL);
				// The amount cell is filled whatever the display flag says, as in the fixed rows.
				textView3.setText(cf2.format(ras.getImporto()));
				textView3.setTypeface(tfb);
				if (MyApplication.getInstance().getNumeroTema() == 1)
					textView3.setTextColor(ContextCompat.getColor(context, R.color.white));
				else
					textView3.setTextColor(ContextCompat.getColor(context, R.color.black));
				textViewRow.addView(textView3);

				// Runtime rows only exist until the next bind, which clears testata before it adds
				// new ones.
				testata.addView(textViewRow);
			}
		}

		// Hides every fixed row after the last one filled. Example: riga 3 takes the branch for
		// riga < 4 and hides rows 4 to 14, while 1 to 3 stay visible from the loop. riga 0 also
		// hides row 1. With 14 or more rows nothing is hidden here.
		if (riga < 2) {
			if (riga < 1)
				riga1.setVisibility(View.GONE);
			riga2.setVisibility(View.GONE);
			riga3.setVisibility(View.GONE);
			riga4.setVisibility(View.GONE);
			riga5.setVisibility(View.GONE);
			riga6.setVisibility(View.GONE);
			riga7.setVisibility(View.GONE);
			riga8.setVisibility(View.GONE);
			riga9.setVisibility(View.GONE);
			riga10.setVisibility(View.GONE);
			riga11.setVisibility(View.GONE);
			riga12.setVisibility(View.GONE);
			riga13.setVisibility(View.GONE);
			riga14.setVisibility(View.GONE);
		} else if (riga < 3) {
			riga3.setVisibility(View.GONE);
			riga4.setVisibility(View.GONE);
			riga5.setVisibility(View.GONE);
			riga6.setVisibility(View.GONE);
			riga7.setVisibility(View.GONE);
			riga8.setVisibility(View.GONE);
			riga9.setVisibility(View.GONE);
			riga10.setVisibility(View.GONE);
			riga11.setVisibility(View.GONE);
			riga12.setVisibility(View.GONE);
			riga13.setVisibility(View.GONE);
			riga14.setVisibility(View.GONE);
		} else if (riga < 4) {
			riga4.setVisibility(View.GONE);
			riga5.setVisibility(View.GONE);
			riga6.setVisibility(View.GONE);
			riga7.setVisibility(View.GONE);
			riga8.setVisibility(View.GONE);
			riga9.setVisibility(View.GONE);
			riga10.setVisibility(View.GONE);
			riga11.setVisibility(View.GONE);
			riga12.setVisibility(View.GONE);
			riga13.setVisibility(View.GONE);
			riga14.setVisibility(View.GONE);
		} else if (riga < 5) {
			riga5.setVisibility(View.GONE);
			riga6.setVisibility(View.GONE);
			riga7.setVisibility(View.GONE);
			riga8.setVisibility(View.GONE);
			riga9.setVisibility(View.GONE);
			riga10.setVisibility(View.GONE);
			riga11.setVisibility(View.GONE);
			riga12.setVisibility(View.GONE);
			riga13.setVisibility(View.GONE);
			riga14.setVisibility(View.GONE);
		} else if (riga < 6) {
			riga6.setVisibility(View.GONE);
			riga7.setVisibility(View.GONE);
			riga8.setVisibility(View.GONE);
			riga9.setVisibility(View.GONE);
			riga10.setVisibility(View.GONE);
			riga11.setVisibility(View.GONE);
			riga12.setVisibility(View.GONE);
			riga13.setVisibility(View.GONE);
			riga14.setVisibility(View.GONE);
		} else if (riga < 7) {
			riga7.setVisibility(View.GONE);
			riga8.setVisibility(View.GONE);
			riga9.setVisibility(View.GONE);
			riga10.setVisibility(View.GONE);
			riga11.setVisibility(View.GONE);
			riga12.setVisibility(View.GONE);
			riga13.setVisibility(View.GONE);
			riga14.setVisibility(View.GONE);
		} else if (riga < 8) {
			riga8.setVisibility(View.GONE);
			riga9.setVisibility(View.GONE);
			riga10.setVisibility(View.GONE);
			riga11.setVisibility(View.GONE);
			riga12.setVisibility(View.GONE);
			riga13.setVisibility(View.GONE);
			riga14.setVisibility(View.GONE);
		} else if (riga < 9) {
			riga9.setVisibility(View.GONE);
			riga10.setVisibility(View.GONE);
			riga11.setVisibility(View.GONE);
			riga12.setVisibility(View.GONE);
			riga13.setVisibility(View.GONE);
			riga14.setVisibility(View.GONE);
		} else if (riga < 10) {
			riga10.setVisibility(View.GONE);
			riga11.setVisibility(View.GONE);
			riga12.setVisibility(View.GONE);
			riga13.setVisibility(View.GONE);
			riga14.setVisibility(View.GONE);
		} else if (riga < 11) {
			riga11.setVisibility(View.GONE);
			riga12.setVisibility(View.GONE);
			riga13.setVisibility(View.GONE);
			riga14.setVisibility(View.GONE);
		} else if (riga < 12) {
			riga12.setVisibility(View.GONE);
			riga13.setVisibility(View.GONE);
			riga14.setVisibility(View.GONE);
		} else if (riga < 13) {
			riga13.setVisibility(View.GONE);
			riga14.setVisibility(View.GONE);
		} else if (riga < 14)
			riga14.setVisibility(View.GONE);

		// Totals appear for two or more expenses, or for a single one when the period type is 3 or
		// 4 and the km span is positive.
		if (numeroSpese > 1 || ((tipoPeriodo == 4 || tipoPeriodo == 3) && gruppoSpesa.getMaxKm() - gruppoSpesa.getMinKm() > 0)) {
			totaleOk.setVisibility(View.VISIBLE);
			// Example: span 15000 minus 14000 and unit km gives the total label, a space, then
			// 1000km with no space before the unit, since the pattern joins %d and %s directly.
			if ((tipoPeriodo == 4 || tipoPeriodo == 3) && gruppoSpesa.getMaxKm() - gruppoSpesa.getMinKm() > 0)
				spesaTot.setText(String.format(Locale.getDefault(), "%s %d%s", context.getString(R.string.total), gruppoSpesa.getMaxKm() - gruppoSpesa.getMinKm(), scrittaKm));
			else
				spesaTot.setText(context.getString(R.string.total));

			// Period types 0 and 1 show blank per-distance and per-day totals even though the sums
			// were built.
			if (gruppoSpesa.getTipoPeriodo() > 1)
				kmTot.setText(cf1.format(totaleKm));
			else
				kmTot.setText("");

			// Same period rule as the per-distance total above.
			if (gruppoSpesa.getTipoPeriodo() > 1)
				giornoTot.setText(cf.format(totaleGiorno));
			else
				giornoTot.setText("");

			// The amount total always appears once the totals row is shown.
			totaleTot.setText(cf2.format(totaleImporto));
			// The day count checked here is the last row's, held in ultimiGiorni, not a sum over
			// the rows.
			if (gruppoSpesa.getTipoPeriodo() == 4 && ultimiGiorni > 30){ // anno
				rigaMedia.setVisibility(View.VISIBLE);
				// Scales the total to a full year: with 182 days aggiusta is 182/365 ≈ 0.4986, so
				// a total of 1000 shows as about 2005.49. The check above on more than 30 days
				// rules out zero and keeps the divisor from getting small.
				double aggiusta = (double) ultimiGiorni/ (double) (365);
				System.out.println("aaa aggiusta = "+aggiusta+" totImp "+totaleImporto);
				spesaMedia.setText(String.format("%s %s", context.getString(R.string.media), context.getString(R.string.year)));
				kmMedia.setText("");
				giornoMedia.setText("");
				totaleMedia.setText(cf2.format(totaleImporto/aggiusta));
		}else
				rigaMedia.setVisibility(View.GONE);
		} else {
			// With one expense and no qualifying km span both summary rows are hidden, including
			// any left visible by an earlier bind.
			totaleOk.setVisibility(View.GONE);
			rigaMedia.setVisibility(View.GONE);
		}
	}

}
