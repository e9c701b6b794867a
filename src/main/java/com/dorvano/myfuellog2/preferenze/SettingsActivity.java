package com.dorvano.myfuellog2.preferenze;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.dorvano.myfuellog2.BaseActivity;
import com.dorvano.myfuellog2.MainActivity;
import com.dorvano.myfuellog2.MyApplication;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
import com.dropbox.core.android.Auth;

/**
 * Settings screen (drawer item OPZIONI): the preferences of res/xml/preferences.xml, the entries
 * of the settings sub-screens, and the local broadcasts that tell MainActivity to act on a change.
 */
public class SettingsActivity extends BaseActivity {

    // No Dropbox app key is in the code: while it is empty the Dropbox entry stays disabled. The
    // sign-in also needs com.dropbox.core.android.AuthActivity in the manifest, scheme "db-" + key.
    static final String DROPBOX_APP_KEY = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (MyApplication.getInstance().getNumeroTema()==1)
        {
            //tema scuro
            setTheme(R.style.FullscreenThemeDark);
        }

        setContentView(R.layout.activity_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            final ActionBar ab = getSupportActionBar();
            if (ab != null){
                ab.setDisplayHomeAsUpEnabled(true);
                ab.setDisplayShowHomeEnabled(true);
                ab.setTitle(getString(R.string.settings));
                ab.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
            }
            toolbar.setBackgroundColor(ContextCompat.getColor(this,
                    R.color.green_600));
        }

        LinearLayout perMargine = findViewById(R.id.per_margine);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) perMargine.getLayoutParams();
        int altezzaCalcolata[]= MainActivity.aggiustaToolBar(SettingsActivity.this);
        params.height= altezzaCalcolata[1];
        params.topMargin= altezzaCalcolata[0];
        perMargine.setLayoutParams(params);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.settings_container, new SettingsFragment())
                    .commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from the Dropbox sign-in: keep its token as DropboxActivity.onResume does
        SharedPreferences prefs = getSharedPreferences("dropbox-sample", MODE_PRIVATE);
        String accessToken = Auth.getOAuth2Token();
        if (accessToken != null && prefs.getString("access-token", null) == null) {
            prefs.edit().putString("access-token", accessToken).apply();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class SettingsFragment extends PreferenceFragmentCompat
            implements SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.preferences, rootKey);
            final SharedPreferences sp = getPreferenceManager().getSharedPreferences();

            // The theme number is an int: the switch stores nothing itself. Only a pro user
            // (ctrSePro > 1) may change it, as MainActivity keeps it only then.
            SwitchPreferenceCompat tema = findPreference("com.dorvano.myfuellog2.theme");
            tema.setChecked(MyApplication.getInstance().getNumeroTema() == 1);
            if (TabAdapter.getInstance().ctrSePro(sp) > 1) {
                tema.setOnPreferenceChangeListener((preference, nuovo) -> {
                    sp.edit().putInt("com.dorvano.myfuellog2.theme", (Boolean) nuovo ? 1 : 0).apply();
                    // MainActivity restarts itself with the new theme; this screen closes so the
                    // new MainActivity is not opened above it
                    manda("CAMBIA_TEMA");
                    requireActivity().finish();
                    return true;
                });
            } else {
                tema.setEnabled(false);
                tema.setSummary(R.string.enable_cloud_sync_sub);
            }

            findPreference("connect_dropbox").setEnabled(!DROPBOX_APP_KEY.isEmpty());
            findPreference("connect_dropbox").setOnPreferenceClickListener(preference -> {
                Auth.startOAuth2Authentication(requireContext(), DROPBOX_APP_KEY);
                return true;
            });
        }

        @Override
        public void onResume() {
            super.onResume();
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
            // GestisciDropbox saves only with the token of a Dropbox sign-in (stored by the activity's onResume)
            findPreference("dropbox_save_auto").setEnabled(requireContext().getSharedPreferences("dropbox-sample",
                    android.content.Context.MODE_PRIVATE).getString("access-token", null) != null);
        }

        @Override
        public void onPause() {
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
            switch (key) {
                case "pref_language":
                    manda("CAMBIA_LINGUA");
                    break;
                case "noti_no_hour_preferred":
                    manda("CAMBIA_JOBSCHEDULER");
                    break;
                case "usa_prezzi":
                case "pref_nation_prices":
                case "pref_hour_update_price":
                case "update_prices_manual":
                case "update_prices_wifi":
                case "update_prices_charging":
                    manda("CARICA_PREZZI");
                    break;
                case "pref_hide_kme_trips":
                    // MainActivity reads it only in onCreate
                    TabAdapter.hidePriceEurInTrips = sp.getBoolean("pref_hide_kme_trips", false);
                    break;
            }
        }

        private void manda(String tipo) {
            Intent intent = new Intent();
            intent.setAction("com.dorvano.myfuellog2.broadcast.LOCALE");
            intent.putExtra("com.dorvano.myfuellog2.broadcast.TIPO", tipo);
            LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(intent);
        }
    }
}
