/*
 * Swaps the stored display order of two vehicles off the main thread. It exchanges their
 * ordinamento values, saves both through SqlMezzo.registraMezzo, then sends a local broadcast on
 * the LOCALE action with TIPO "RINFRESCA_MEZZI_1".
 */
package com.dorvano.myfuellog2.veicoli;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;

public class ScambiaVeicoliTask extends AsyncTask<DbMezzo[], Void, Void> {

	Activity mContext;

	public ScambiaVeicoliTask(Activity context) {
		this.mContext = context;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

	}

	@Override
	protected Void doInBackground(DbMezzo[]... params) {
		// Only the first array is used, and it needs at least two elements. Example: with orders 3
		// and 5, the first vehicle is saved with 5 and the second with 3.
		DbMezzo[] lista = params[0];
		int ordine1 = lista[0].getOrdinamento();
		int ordine2 = lista[1].getOrdinamento();

		SqlMezzo sqlMezzo = new SqlMezzo();

		// Both original values are read before either is set, so the second vehicle gets the first
		// one's old value rather than its new one.
		lista[0].setOrdinamento(ordine2);
		sqlMezzo.registraMezzo(lista[0]);
		lista[1].setOrdinamento(ordine1);
		sqlMezzo.registraMezzo(lista[1]);

		// Receivers check the TIPO extra to decide whether to act.
		Intent querybroadcast = new Intent();
		querybroadcast.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");

		querybroadcast.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "RINFRESCA_MEZZI_1");
		LocalBroadcastManager.getInstance(
				DBAdapter.getInstance().getContext()).sendBroadcast(querybroadcast);

		return null;

	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
	}
}
