/*
 * Runs two checks on refuelling data through SqlRif and writes the outcome into one shared
 * TextView. The duplicates button calls removeDuplicates, deleting entries when the checkbox is
 * ticked, and then shows a count. The check button runs eliminaTappeSenzaViaggio followed by
 * checkData and shows the returned text. Both checks run directly in the click handlers, on the
 * main thread.
 */
package com.dorvano.myfuellog2.preferenze;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.dorvano.myfuellog2.BaseActivity;
import com.dorvano.myfuellog2.MainActivity;
import com.dorvano.myfuellog2.MyApplication;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.tabdb.SqlRif;

public class CheckDataActivity extends BaseActivity {

    private TextView risultato;
    private CheckBox chkRemove;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (MyApplication.getInstance().getNumeroTema()==1)
        {
            //tema scuro
            setTheme(R.style.FullscreenThemeDark);
        }

        setContentView(R.layout.activity_check_data);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            final ActionBar ab = getSupportActionBar();
            if (ab != null){
                ab.setDisplayHomeAsUpEnabled(true);
                ab.setDisplayShowHomeEnabled(true);
            }
            if (ab != null) ab.setTitle(getString(R.string.check_data));
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
            toolbar.setBackgroundColor(ContextCompat.getColor(this,
                    R.color.green_600));
        }

        LinearLayout perMargine = findViewById(R.id.per_margine);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) perMargine.getLayoutParams();
        int altezzaCalcolata[]= MainActivity.aggiustaToolBar(CheckDataActivity.this);
        params.height= altezzaCalcolata[1];
        params.topMargin= altezzaCalcolata[0];
        perMargine.setLayoutParams(params);

        risultato=(TextView) findViewById(R.id.risultato);
        chkRemove = (CheckBox) findViewById(R.id.remove);

        Button bDuplicati=(Button) findViewById(R.id.bottone_duplicati);
        bDuplicati.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                checkDuplicati();
            }
        });

        Button bCorrettezza=(Button) findViewById(R.id.bottone_check_data);
        bCorrettezza.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                checkCorrettezza();
            }
        });

    }

    /**
     * The shown count never comes from the removal call itself. When removal is ticked, a second,
     * non-removing call recounts after the deletion, so the message reports what is left.
     */
    private void checkDuplicati()     {
        risultato.setText("");

        boolean rimuovi = chkRemove.isChecked();
        // The SqlRif constructor takes a true argument only on the removing path. Counting alone
        // uses the no-argument form.
        SqlRif instanza;
        if (rimuovi)
            instanza = new SqlRif(true);
        else
            instanza = new SqlRif();

        int ritorno=instanza.removeDuplicates(null,rimuovi);
        if (rimuovi) {
            // Unticking the box after a removal means the next press only counts, unless the user
            // ticks it again.
            chkRemove.setChecked(false);
            ritorno=instanza.removeDuplicates(null,false);
        }

        // A positive count fills num_duplicates, so 3 gives that message with 3. Zero or a
        // negative value shows no_duplicates.
        if (ritorno>0)
            risultato.setText(getString(R.string.num_duplicates,ritorno));
        else
            risultato.setText(getString(R.string.no_duplicates));

    }

    private void checkCorrettezza()     {

        final SqlRif instanza= new SqlRif();
        // eliminaTappeSenzaViaggio runs first, so its changes are already in the database when
        // checkData reads it.
        instanza.eliminaTappeSenzaViaggio();

        String ritorno=instanza.checkData(null);

        // An empty result shows the platform OK text. Any other text is shown exactly as checkData
        // returned it.
        if (ritorno.equals(""))
            risultato.setText(getString(android.R.string.ok));
        else
            risultato.setText(ritorno);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


}
