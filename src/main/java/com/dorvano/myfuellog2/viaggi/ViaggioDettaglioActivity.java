/*
 * Opens the detail screen of one trip. It takes the trip id from the VIAGGIO extra, loads its
 * DbRif record through SqlRif to title the toolbar, and hands the cheId and cheFunzione extras to
 * a ListaViaggioFragment placed in contentView. A failure reading the id closes the screen before
 * anything else is set up.
 */
package com.dorvano.myfuellog2.viaggi;

import android.content.res.Configuration;
import android.os.Bundle;
import android.transition.Slide;
import android.transition.Transition;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.dorvano.myfuellog2.BaseActivity;
import com.dorvano.myfuellog2.MyApplication;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.tabdb.DbRif;
import com.dorvano.myfuellog2.tabdb.SqlRif;

public class ViaggioDettaglioActivity extends BaseActivity {


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Theme number 1 switches to the dark theme, which is set before setContentView so the
        // layout inflates with it.
        if (MyApplication.getInstance().getNumeroTema() == 1) {
            setTheme(R.style.FullscreenThemeDark);
        }

        setContentView(R.layout.activity_viaggio_detail);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        String idViaggio = "";
        DbRif rif = null;
        SqlRif sqlR = new SqlRif();

        try {
            // A null extras bundle throws here, as would a non-String VIAGGIO value; the catch
            // finishes the activity and returns so the rest of onCreate does not run.
            idViaggio = (String) getIntent().getExtras().get("VIAGGIO");
        } catch (Exception ignored) {
            termina();
            return;
        }

        rif = sqlR.getRif(idViaggio);
        String cheId = (String) getIntent().getExtras().get("cheId");
        String cheFunzione = (String) getIntent().getExtras().get("cheFunzione");

        System.out.println("tappa v getViaggio " + rif.getViaggio());
        if (toolbar != null) {
            this.setSupportActionBar(toolbar);
            ActionBar actionBar = this.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
            }
            ActionBar actionBar1 = getSupportActionBar();
            if (actionBar1 != null) {
                actionBar1.setTitle(rif.getViaggio());
            }

            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
            // Alpha 40 out of 255 leaves the black toolbar background mostly transparent.
            toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.black));
            toolbar.getBackground().setAlpha(40);
        }

        Transition ts = new Slide();
        getWindow().setExitTransition(ts);

        // The entry animation waits until supportStartPostponedEnterTransition is called.
        supportPostponeEnterTransition();

        // The two extras are copied into the fragment's arguments under the same keys, which is
        // how the fragment receives them.
        Fragment viaggioFragment = ListaViaggioFragment.newInstance();
        Bundle args = new Bundle();
        args.putString("cheId", cheId);
        args.putString("cheFunzione", cheFunzione);
        viaggioFragment.setArguments(args);

        getSupportFragmentManager().beginTransaction().replace(R.id.contentView, viaggioFragment).commit();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The home arrow simply finishes; no fragment is consulted on this screen.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public void termina() {
        finish();
    }

}
