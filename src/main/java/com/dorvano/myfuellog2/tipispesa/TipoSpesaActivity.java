/*
 * Opens the detail screen for one expense type. It reads a serialized DbTipoSpesa stored under
 * "TIPO" in the launching intent, sizes a margin layout from MainActivity.aggiustaToolBar and sets
 * up a see-through toolbar with a back arrow and the type's title. It then hosts a
 * TipoSpesaMainFragment that gets the same object under "TIPO". Both the toolbar home button and
 * system back ask the fragment's allowBackPressed first, so the fragment can keep the user on the
 * screen.
 */
package com.dorvano.myfuellog2.tipispesa;

import android.content.Intent;
import android.os.Bundle;
import android.transition.Slide;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.dorvano.myfuellog2.BaseActivity;
import com.dorvano.myfuellog2.MainActivity;
import com.dorvano.myfuellog2.MyApplication;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.tabdb.DbTipoSpesa;

public class TipoSpesaActivity extends BaseActivity {

    private static final String TAG_FRAGMENT = "TAG_FRAGMENT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is switched before setContentView so the inflated views use the dark style
        // when the theme number is 1.
        if (MyApplication.getInstance().getNumeroTema() == 1)
            setTheme(R.style.FullscreenThemeDark);
        setContentView(R.layout.activity_tipo_spesa_detail);

        LinearLayout myLayout = findViewById(R.id.per_margine);
        // The cast requires per_margine's parent to be a RelativeLayout.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) myLayout.getLayoutParams();

        // Element 0 of the returned array becomes the top margin and element 1 the height.
        int[] params_item = MainActivity.aggiustaToolBar(this);
        params.height = params_item[1];
        params.topMargin = params_item[0];
        myLayout.setLayoutParams(params);

        Toolbar varToolBar = findViewById(R.id.toolbar);
        DbTipoSpesa myTipo = null;
        // Missing extras or a wrong type land in the catch. finish() only schedules closing, so
        // onCreate goes on with myTipo null.
        try {
            Intent varIntent = getIntent();
            Bundle myExtra = varIntent.getExtras();
            myTipo = (DbTipoSpesa) myExtra.getSerializable("TIPO");
        } catch (Exception e) {
            Toast.makeText(this, getResources().getString(R.string.retry), Toast.LENGTH_SHORT).show();
            finish();
        }

        if (varToolBar != null) {
            setSupportActionBar(varToolBar);
            ActionBar actionBar = getSupportActionBar();

            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
            }

            if (actionBar != null) {
                // Guarded because myTipo can be null here, and getNomeScelto would then throw.
                try {
                    actionBar.setTitle(myTipo.getNomeScelto());
                } catch (Exception ignored) {
                }
            }

            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
            varToolBar.setBackgroundColor(ContextCompat.getColor(this, R.color.black));
            // Alpha 0 makes the black background fully transparent.
            varToolBar.getBackground().setAlpha(0);

        }
        getWindow().setExitTransition(new Slide());

        // The enter transition stays paused until startPostponedEnterTransition is called.
        supportPostponeEnterTransition();

        Bundle varBundle = new Bundle();
        varBundle.putSerializable("TIPO", myTipo);

        TipoSpesaMainFragment mioFrag = new TipoSpesaMainFragment();
        mioFrag.setArguments(varBundle);

        // The tag lets the back handlers below find this fragment later.
        getSupportFragmentManager().beginTransaction().replace(R.id.contentView, mioFrag, TAG_FRAGMENT).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        TipoSpesaMainFragment tipoSpesaMainFragment = (TipoSpesaMainFragment) getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT);

        switch (item.getItemId()) {
            case android.R.id.home:
                // Without the fragment, the screen closes at once; with it, it closes only if
                // allowBackPressed agrees.
                if (tipoSpesaMainFragment != null) {
                    if (tipoSpesaMainFragment.allowBackPressed())
                        finish();
                } else {
                    finish();
                }
                break;
            default:
                break;
        }

        // Reached for every item, including home, after any finish() call.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {

        TipoSpesaMainFragment tipoSpesaMainFragment = (TipoSpesaMainFragment) getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT);

        // Same rule as the home button: back goes through only when the fragment allows it.
        if (tipoSpesaMainFragment != null) {
            if (tipoSpesaMainFragment.allowBackPressed())
                super.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }


}
