/*
 * Hosts the detail screen for one vehicle. It reads a serialized DbMezzo from the launching
 * intent, sets up the toolbar with a back arrow and the vehicle's name, and places a
 * VeicoloDettaglioFragment in contentView under TAG_FRAGMENT. The toolbar home button and the
 * system back button both look the fragment up by that tag. They leave only when its
 * allowBackPressed returns true, so the fragment can keep the user on the screen. A dialog helper
 * asks the user before requesting a given location permission.
 */
package com.dorvano.myfuellog2.veicoli;

import android.os.Bundle;
import android.transition.Slide;
import android.transition.Transition;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.dorvano.myfuellog2.BaseActivity;
import com.dorvano.myfuellog2.MyApplication;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

/**
 * An activity representing a single Veicolo detail screen.
 */
public class VeicoloDettaglioActivity extends BaseActivity  {

    /**
     * Tag under which the detail fragment is added and later found by the back handlers.
     */
    private static final String TAG_FRAGMENT = "TAG_FRAGMENT";
    /**
     * Request code sent with the permission request from richiediBackground and returned to
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_LOCATION_R = 1009;


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dark theme must be set before setContentView so the inflated layout picks it up;
        // theme number 1 selects it.
        if (MyApplication.getInstance().getNumeroTema() == 1) {
            setTheme(R.style.FullscreenThemeDark);
        }

        setContentView(R.layout.activity_veicolo_detail);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        DbMezzo mezzo = null;


        // Without extras there is no vehicle to show, so the activity closes before any layout
        // wiring.
        if (getIntent()==null || getIntent().getExtras()== null) {
            finish();
            return;
        }


        mezzo = (DbMezzo) getIntent().getExtras().getSerializable("VEICOLO");

        if (toolbar != null) {
            this.setSupportActionBar(toolbar);
            ActionBar actionBar = this.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
            }
            ActionBar actionBar1 = getSupportActionBar();
            if (actionBar1 != null) {
                // A missing VEICOLO extra leaves mezzo null, and the generic vehicles title is
                // used instead.
                if (mezzo == null) {
                    actionBar1.setTitle(getString(R.string.vehicles));
                } else {
                    actionBar1.setTitle(mezzo.getNome());
                }
            }

            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        }

        Transition ts = new Slide();
        getWindow().setExitTransition(ts);

        // Holds the entry animation until supportStartPostponedEnterTransition is called, so the
        // content can be ready before it slides in.
        supportPostponeEnterTransition();

        FragmentManager fm = getSupportFragmentManager();

        Fragment fragment = new VeicoloDettaglioFragment();
        fm.beginTransaction()
                .replace(R.id.contentView, fragment, TAG_FRAGMENT)
                .commit();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        System.out.println("arrivato alla activity");
    }

    private void richiediBackground(final String permessoGps){

        // With autoDismiss(false) and cancelable(false), the dialog closes only through the two
        // button callbacks, and each of them dismisses it; only Yes issues the permission request
        // for permessoGps.
        new MaterialDialog.Builder(this)
                .title(getString(R.string.alert_update_location_settings_title))
                .content(R.string.alert_location_permission_text_ver7_all)
                .contentColorRes(R.color.accent_color)
                .icon(ContextCompat.getDrawable(this,R.drawable.ic_parking))
                .autoDismiss(false)
                .cancelable(false)
                .positiveText(R.string.yes)
                .negativeText(R.string.no)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        ActivityCompat.requestPermissions(VeicoloDettaglioActivity.this,
                                new String[]{ permessoGps}, REQUEST_LOCATION_R);
                        dialog.dismiss();
                    }
                }).onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                dialog.dismiss();
            }
        }).show();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        VeicoloDettaglioFragment itemDetailFragment = (VeicoloDettaglioFragment) getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT);
        int id = item.getItemId();
        // The home arrow finishes only if no fragment is found or the fragment allows it; super is
        // called in every case.
        if (id == android.R.id.home) {
            if (itemDetailFragment != null) {
                if (itemDetailFragment.allowBackPressed())
                    finish();
            } else {
                finish();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        VeicoloDettaglioFragment itemDetailFragment = (VeicoloDettaglioFragment) this.getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT);
        // Same veto as the home arrow: when the fragment refuses, super.onBackPressed is skipped
        // and the screen stays.
        if (itemDetailFragment != null) {
            if (itemDetailFragment.allowBackPressed())
                super.onBackPressed();
        } else {
            super.onBackPressed();
        }
        System.out.println("activity on back");
    }
}
