/*
 * Starts a location lookup for the ids in the bundle from jobParameters.b() and leaves the result
 * to a delayed check. It copies cheId, cheId1, numTentativo and idMezzo out of the bundle,
 * prepares the shared AppUtils instance, starts GPS and network updates, and posts an AppUtils$9
 * task nine seconds later with those values and the default preferences; the method itself returns
 * false at once.
 */
package com.dorvano.myfuellog2.jobservices;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.b_2;

import com.dorvano.myfuellog2.AppUtils;
import com.dorvano.myfuellog2.AppUtils$9;
import com.dorvano.myfuellog2.MyApplication;
import com.firebase.jobdispatcher.r;
import com.firebase.jobdispatcher.s;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Servizio per ottenere la posizione
 */

public class PositionService extends s {

    private Context context; // Il contesto

    private DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()); //Formatta la data

    @Override
    public final boolean a(r jobParameters) {
        Calendar.getInstance(Locale.getDefault());
        context = MyApplication.getInstance().getContext();
        Bundle fd = jobParameters.b();
        System.out.println("Ecc Con questo park " + fd.getString("cheId"));
        AppUtils cao = AppUtils.getInstance();
        String cheId = fd.getString("cheId");
        String cheId1 = fd.getString("cheId1");
        // Missing keys give null for the strings and 0 for numTentativo.
        int numTentativo = fd.getInt("numTentativo");
        String idMezzo = fd.getString("idMezzo");
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance().getContext());
        // These fields belong to the AppUtils singleton, so another run within the nine seconds
        // overwrites them before this run's check fires.
        cao.requestType = 9;
        cao.locationManager = (LocationManager) MyApplication.getInstance().getContext().getSystemService(Context.LOCATION_SERVICE);
        cao.geocoderPresent = Build.VERSION.SDK_INT >= 9 && Geocoder.isPresent();
        if (Build.VERSION.SDK_INT >= 23 && b_2.a(MyApplication.getInstance().getContext(), "android.permission.ACCESS_FINE_LOCATION") != 0) {
            b_2.a(MyApplication.getInstance().getContext(), "android.permission.ACCESS_COARSE_LOCATION");
        }
        cao.startLocationUpdates("gps");
        cao.startLocationUpdates("network");
        // Cleared after both updates start, so any value the delayed check reads was stored after
        // this line.
        cao.lastLocation = null;
        System.out.println("Ecc dopo ritenta " + cao.lastLocation);
        // new Handler() binds to the Looper of the thread running this method, so the delayed
        // check runs on that thread.
        cao.handler = new Handler();
        // Avvia il controllo della posizione dopo 9 secondi
        cao.handler.postDelayed(new AppUtils$9(cao, numTentativo, cheId, cheId1, idMezzo, sharedPreferences), 9000L);
        return false;
    }

    @Override
    public final boolean a() {
        return false;
    }
}
