/*
 * Shows the movements of one fuel card. onCreate reads the card id and two more extras from the
 * launching Intent, loads the card to put its name in the toolbar title, then places
 * ListaFuelcardMovimentiFragment in the contentView container with the same three values as
 * arguments. The toolbar's back arrow closes the activity through onOptionsItemSelected.
 */
package com.dorvano.myfuellog2.fuelcard;

import android.content.res.Configuration;
import android.os.Bundle;
import android.transition.Slide;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.dorvano.myfuellog2.BaseActivity;
import com.dorvano.myfuellog2.MainActivity;
import com.dorvano.myfuellog2.MyApplication;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.oggetti.Fuelcard;
import com.dorvano.myfuellog2.tabdb.SqlTipoSpesa;

public class FuelcardMovimentiActivity extends BaseActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The theme is set before setContentView so that the layout is inflated with the dark style
    // when theme number 1 is chosen.
    if (MyApplication.getInstance().getNumeroTema() == 1) setTheme(R.style.FullscreenThemeDark);

    setContentView(R.layout.activity_fuel_card_detail);

    LinearLayout mainView = (LinearLayout) findViewById(R.id.per_margine);
    RelativeLayout.LayoutParams parame = (RelativeLayout.LayoutParams) mainView.getLayoutParams();
    // Uses the first value of the array from MainActivity.aggiustaToolBar as the top margin of the
    // main container.
    parame.topMargin = MainActivity.aggiustaToolBar(this)[0];
    mainView.setLayoutParams(parame);

    final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

    String fuelcard_id;
    // With no extras, getExtras() returns null and the call throws; the catch closes the activity,
    // and the return stops the rest of onCreate from running.
    try {
      fuelcard_id = (String) getIntent().getExtras().get("FUEL_CARD");
    } catch (Exception e) {
      termina(); return;
    }

    SqlTipoSpesa db = new SqlTipoSpesa();
    Fuelcard fuelcard = db.getFuelcard(fuelcard_id);
    String cheId = (String) getIntent().getExtras().get("cheId");
    String cheFunzione = (String) getIntent().getExtras().get("cheFunzione");

    if (toolbar != null) {
      setSupportActionBar(toolbar);
      ActionBar ab = getSupportActionBar();
      if (ab != null) {
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(true);
      }

      if (getSupportActionBar() != null) getSupportActionBar().setTitle(fuelcard.getNome());
      getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
      toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.black));
      // Alpha 40 out of 255 makes the black toolbar background mostly see-through.
      toolbar.getBackground().setAlpha(40);
    }
    getWindow().setExitTransition(new Slide());
    // The enter transition waits until supportStartPostponedEnterTransition is called; onCreate
    // never calls it.
    supportPostponeEnterTransition();

    // Create a new Fragment to be placed in the activity layout
    Fragment firstFragment = ListaFuelcardMovimentiFragment.newInstance();

    // In case this activity was started with special instructions from an
    // Intent, pass the Intent's extras to the fragment as arguments
    Bundle bundle = new Bundle();
    // The fragment gets the same keys and values that the Intent carried, so any of them that were
    // absent arrive as null.
    bundle.putString("cheId", cheId);
    bundle.putString("cheFunzione", cheFunzione);
    bundle.putString("FUEL_CARD", fuelcard_id);

    firstFragment.setArguments(bundle);

    // Put the fragment into the contentView container
    getSupportFragmentManager().beginTransaction().replace(R.id.contentView, firstFragment).commit();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        break;
    }
    // The home case finishes the activity but still falls through to the superclass handler and
    // returns its result.
    return super.onOptionsItemSelected(item);
  }

  public void termina() {
    finish();
  }

}
