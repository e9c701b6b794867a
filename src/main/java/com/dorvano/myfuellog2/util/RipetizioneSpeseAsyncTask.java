/*
 * Runs the maintenance helper's recurring-expense pass off the main thread. It then records when
 * the pass ran and, if it returned true, asks the app to refresh its expense lists through a local
 * broadcast.
 */
package com.dorvano.myfuellog2.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.tabdb.SqlManutenzione;

public class RipetizioneSpeseAsyncTask extends AsyncTask<String, Boolean, Boolean> {

    private SharedPreferences variePreferenze;

    private boolean appenaInserito;

    public RipetizioneSpeseAsyncTask(Context context, boolean appenaInserito) {
        super();
        this.variePreferenze = PreferenceManager.getDefaultSharedPreferences(context);
        this.appenaInserito = appenaInserito;
    }

    @Override
    protected Boolean doInBackground(String... params) {

        SqlManutenzione sqlManutenzione = new SqlManutenzione();
        return sqlManutenzione.ripetiSpese(appenaInserito);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }


    @Override
    protected void onPostExecute(Boolean result) {

        // The timestamp is saved on the main thread after every run, whatever the result.
        this.variePreferenze.edit().putLong("ripetizione_in_data", System.currentTimeMillis()).apply();

        if (result) {

            try { // segnala di nuovo
                Intent intent = new Intent();
                intent.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
                intent.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", "RINFRESCA_SPESE");
                // The broadcast uses the context held by the DBAdapter singleton, not the one
                // given to the constructor, and any failure here is only logged.
                LocalBroadcastManager.getInstance(DBAdapter.getInstance().getContext()).sendBroadcast(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        super.onPostExecute(result);
    }

}
