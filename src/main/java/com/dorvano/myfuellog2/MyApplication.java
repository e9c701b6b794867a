package com.dorvano.myfuellog2;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import androidx.preference.PreferenceManager;

import java.util.Locale;

/**
 * The Application singleton: gives the app context to classes that have none, the theme chosen in
 * the settings, and applies the language chosen in pref_language ("" keeps the system one).
 */
public class MyApplication extends Application {

    private static MyApplication instance;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(conLingua(base));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public Context getAppContext() {
        return this;
    }

    /**
     * 1 is the dark theme. MainActivity keeps the stored value only for pro users.
     */
    public int getNumeroTema() {
        return PreferenceManager.getDefaultSharedPreferences(this).getInt("com.dorvano.myfuellog2.theme", 0);
    }

    /**
     * Called at the end of the intro: the first-use hints of the vehicle page and the home page
     * show while their key holds "1", and each removes its key once seen.
     */
    public static void mettiHelp() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(instance).edit();
        for (String chiave : new String[]{"tooltip_vehicle_type", "tooltip_vehicle_brand", "tooltip_vehicle_photo", "tooltip_rif_edit"})
            editor.putString(chiave, "1");
        editor.apply();
    }

    /**
     * Returns base with the locale of pref_language, or base itself when it is empty. MainActivity
     * restarts the app on CAMBIA_LINGUA, so reading it once per context is enough.
     */
    static Context conLingua(Context base) {
        String lingua = PreferenceManager.getDefaultSharedPreferences(base).getString("pref_language", "");
        if (lingua.equals("")) return base;
        Locale locale = Locale.forLanguageTag(lingua);
        Locale.setDefault(locale);
        Configuration configurazione = new Configuration(base.getResources().getConfiguration());
        configurazione.setLocale(locale);
        return base.createConfigurationContext(configurazione);
    }
}
