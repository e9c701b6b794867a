/*
 * Runs a home-screen widget whose three buttons each send a broadcast back to this same provider,
 * tagged with its own action string. onUpdate builds the layout, wires the buttons and overlays a
 * pro_only image when ctrSePro returns 1 or less. onReceive uses the same threshold: above 1 a
 * button opens WidgetRifornimento with a matching "TIPO" extra, otherwise a toast is shown.
 */
package com.dorvano.myfuellog2.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.preference.PreferenceManager;

import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.rifornimenti.WidgetRifornimento;

/**
 * Implementation of App Widget functionality.
 */
public class WidgetUno extends AppWidgetProvider {

    /**
     * These actions tag the button broadcasts and are matched again in onReceive, so both places
     * must use the same constants.
     */
    private static final String FAI_RIF = "faiRifButtonClicked";
    private static final String FAI_MAN = "faiManButtonClicked";
    private static final String FAI_VIA = "faiViaButtonClicked";

    public WidgetUno() {
    }

    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_uno);
        // Updating by ComponentName rather than by the given appWidgetIds applies the same views
        // to every placed instance of this widget.
        ComponentName thisWidget = new ComponentName(context, WidgetUno.class);

        remoteViews.setOnClickPendingIntent(R.id.bottoneRif, getPendingSelfIntent(context, FAI_RIF));
        remoteViews.setOnClickPendingIntent(R.id.bottoneMan, getPendingSelfIntent(context, FAI_MAN));
        remoteViews.setOnClickPendingIntent(R.id.bottoneFlag, getPendingSelfIntent(context, FAI_VIA));

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // A result of 1 or less counts as non-pro here; for example 2 leaves the image unset.
        if (TabAdapter.getInstance().ctrSePro(sp) <= 1)
            remoteViews.setImageViewResource(R.id.pro_only, R.drawable.pro_only);

        appWidgetManager.updateAppWidget(thisWidget, remoteViews);

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass turns standard widget broadcasts, such as updates, into calls like
        // onUpdate before the custom actions are checked.
        super.onReceive(context, intent);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Any non-button action passes this test and then matches none of the branches below, so
        // nothing more happens; a button action passes only when ctrSePro exceeds 1, so for
        // example 1 with FAI_MAN shows the toast.
        if (!(FAI_RIF.equals(intent.getAction()) || FAI_MAN.equals(intent.getAction()) || FAI_VIA.equals(intent.getAction())) || TabAdapter.getInstance().ctrSePro(sp) > 1) {

            if (FAI_RIF.equals(intent.getAction())) {
                Intent finestra = new Intent(context, WidgetRifornimento.class);
                finestra.putExtra("TIPO", "RIF");
                // NEW_TASK is needed because a receiver's context is not an activity.
                finestra.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                ActivityCompat.startActivity(context, finestra, null);
            }

            if (FAI_MAN.equals(intent.getAction())) {
                Intent finestra = new Intent(context, WidgetRifornimento.class);
                finestra.putExtra("TIPO", "MAN");
                finestra.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                ActivityCompat.startActivity(context, finestra, null);
            }

            if (FAI_VIA.equals(intent.getAction())) {
                Intent finestra = new Intent(context, WidgetRifornimento.class);
                finestra.putExtra("TIPO", "VIA");
                finestra.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                ActivityCompat.startActivity(context, finestra, null);
            }

        } else
            Toast.makeText(context, context.getString(R.string.enable_cloud_sync_sub), Toast.LENGTH_SHORT).show();

    }

    /**
     * All buttons share request code 0, but their intents differ by action, so the system keeps a
     * separate PendingIntent for each button.
     */
    protected PendingIntent getPendingSelfIntent(Context context, String action) {
        Intent intent = new Intent(context, getClass());
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

}
