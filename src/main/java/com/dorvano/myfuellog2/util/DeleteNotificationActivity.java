/*
 * Runs without a UI when started with extras: reads the "id" extra, loads that expense entry, and
 * stores a time 24 hours ahead under "noti_veicolo_" plus the entry's vehicle id in the default
 * SharedPreferences. Every path through gestisciIntent finishes the activity.
 */
package com.dorvano.myfuellog2.util;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.PreferenceManager;

import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.tabdb.DbManutenzione;
import com.dorvano.myfuellog2.tabdb.SqlManutenzione;

public class DeleteNotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        // Without extras nothing is done and finish is not called here.
        if (intent.getExtras() != null) {
            gestisciIntent(intent, false);
        }
    }

    /**
     * isRunning only appears in the log line, and both return paths yield true.
     */
    private boolean gestisciIntent(Intent inIntent, boolean isRunning){

        if (inIntent.getExtras() != null) {

            System.out.println("Delete intent "+ inIntent.getExtras() + " era in esecuzione " + isRunning);

            String id = inIntent.getExtras().getString("id");

            if (id != null) {
                // A null or empty id finishes without touching preferences or the database.
                if (!id.equals("")) {
                    DBAdapter dbAdapter = DBAdapter.getInstance();
                    dbAdapter.open();
                    // Postpone this vehicle's notifications by one day
                    SqlManutenzione sql = new SqlManutenzione();
                    DbManutenzione mDbManutenzione = sql.getManutenzione(id);

                    // 24*60*60*1000 = 86,400,000 ms, which fits in an int before being widened to
                    // long.
                    long mScadenza = System.currentTimeMillis() + 24*60*60*1000;

                    SharedPreferences myPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                    SharedPreferences.Editor editor = myPref.edit();
                    // The key is per vehicle, so postponing through one entry affects every
                    // notification keyed to the same vehicle.
                    editor.putLong("noti_veicolo_" + mDbManutenzione.getMezzoId(), mScadenza);
                    editor.apply();

                    finish();

                } else {
                    finish();
                }
            } else {
                finish();
            }


            return true;
        } 
        return true;
    }


}
