/*
 * Swaps the stored order values of the two cards from a drag step and saves both, off the main
 * thread.
 */
package com.dorvano.myfuellog2.fuelcard;

import android.app.Activity;
import android.os.AsyncTask;

import com.dorvano.myfuellog2.oggetti.Fuelcard;
import com.dorvano.myfuellog2.tabdb.SqlTipoSpesa;

/**
 * Swaps the ordering of two fuel cards in the background.
 */
public class ScambiaFuelcardTask extends AsyncTask<Fuelcard[], Void, Void> {

    Activity mContext;

    public ScambiaFuelcardTask(Activity context)
    {
        this.mContext = context;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();

    }

    @Override
    protected Void doInBackground(Fuelcard[]... params) {

        Fuelcard[] impostaFuelcard = params[0];

        int ordinamentoTmp, ordinamentoTmp2;

        // Both values are read before any write; orders 3 and 5 become 5 and 3. The cards are the
        // objects from the list, so their order values change in memory too.
        ordinamentoTmp = impostaFuelcard[0].getOrdinamento();
        ordinamentoTmp2 = impostaFuelcard[1].getOrdinamento();

        SqlTipoSpesa sqlTipoSpesa = new SqlTipoSpesa();

        impostaFuelcard[0].setOrdinamento(ordinamentoTmp2);
        sqlTipoSpesa.registraFuelCard(impostaFuelcard[0]);


        impostaFuelcard[1].setOrdinamento(ordinamentoTmp);
        sqlTipoSpesa.registraFuelCard(impostaFuelcard[1]);


        return null;

    }


    @Override
    protected void onPostExecute(Void result) {

        super.onPostExecute(result);

    }
}
