/*
 * Lets the user choose one of three row layouts for the refuelling list. The same sample entry is
 * previewed in three cards, each bound by its own RifornimentiHolder. The sample starts as a
 * hand-filled DbConsumo. It is replaced by the active vehicle's first entry with tipoRif 1,
 * parziale 0 and no first-fill flag. Photo flags on the real entries come from file names in the
 * app's external "photos" folder. Tapping a card stores its index (0, 1 or 2) in
 * TabAdapter.tipoRowRifornimenti and in the "pref_tipo_row_rifornimenti" preference, then makes
 * that card's label orange.
 */
package com.dorvano.myfuellog2.preferenze;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.dorvano.myfuellog2.BaseActivity;
import com.dorvano.myfuellog2.MainActivity;
import com.dorvano.myfuellog2.MyApplication;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.holders.RifornimentiHolder;
import com.dorvano.myfuellog2.oggetti.DbConsumo;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.dorvano.myfuellog2.tabdb.SqlMezzo;
import com.dorvano.myfuellog2.tabdb.SqlRif;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class ChooseRowRifActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (MyApplication.getInstance().getNumeroTema()==1)
        {
            //tema scuro
            setTheme(R.style.FullscreenThemeDark);
        }

        setContentView(R.layout.activity_choose_row_rifornimento);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            final ActionBar ab = getSupportActionBar();
            if (ab != null){
                ab.setDisplayHomeAsUpEnabled(true);
                ab.setDisplayShowHomeEnabled(true);
            }
            if (ab != null) ab.setTitle(getString(R.string.choose_view_list));
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
            toolbar.setBackgroundColor(ContextCompat.getColor(this,
                    R.color.green_600));
        }

        LinearLayout perMargine = findViewById(R.id.per_margine);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) perMargine.getLayoutParams();
        int altezzaCalcolata[]= MainActivity.aggiustaToolBar(ChooseRowRifActivity.this);
        params.height= altezzaCalcolata[1];
        params.topMargin= altezzaCalcolata[0];
        perMargine.setLayoutParams(params);

        // The preferences are final so the three click listeners can write the chosen layout to
        // them.
        final SharedPreferences variePreferenze = PreferenceManager.getDefaultSharedPreferences(this);

        CardView cardViewMinimal;
        CardView cardView;
        CardView cardViewMinimalFoto;
        TextView tipo1;
        TextView tipo2;
        TextView tipo3;

        String uniMis= "";
        // The stored value "2", which is also the default, selects the Celsius token. Any other
        // value selects Fahrenheit.
        String tempUnit=variePreferenze.getString("temperature_unit","2");
        if (tempUnit.equals("2"))
            uniMis="{wic_celsius}";
        else
            uniMis="{wic_fahrenheit}";

        // These placeholder values are shown only if the loop over real entries below finds no
        // match. The previews then still have data to render.
        DbConsumo consumo = new DbConsumo();
        consumo.setTemperatura(10);
        consumo.setIconaMisuraMeteo("wic_day_sunny");
        consumo.setIcona("");
        consumo.setIconaMeteo("wic_day_sunny");
        // With Celsius the text becomes "{wic_owm_800} 10{wic_celsius}", built by plain string
        // concatenation.
        consumo.setVisualizzaMeteoESteps("{wic_owm_800} 10" + uniMis);
        consumo.setCategoria(0);
        consumo.setConsumoMedio(1);
        consumo.setDataPrec(new Date());
        consumo.setDataRif(new Date());
        consumo.setDataRifLong(System.currentTimeMillis());
        consumo.setDistanza(136);
        consumo.setDistanzaCarburante2(5);
        consumo.setDistanzaEffettiva(11);
        consumo.setFuelcard("xxx");
        consumo.setHaFoto(false);
        consumo.setImporto(10);
        consumo.setImportoPerCalcolo(10);
        consumo.setIndirizzo(getString(R.string.no_address_found));
        consumo.setIndirizzoStazione(getString(R.string.no_address_found));
        consumo.setLatitudine(48.633277);
        consumo.setLongitudine(-2.149501);
        consumo.setMarca(getString(R.string.brand));
        consumo.setNote(getString(R.string.note));
        consumo.setOdo(1234);
        consumo.setParziale(0);
        consumo.setPrimoRifornimento(false);
        consumo.setQuantita(12.34);
        consumo.setSerbatoio(12.34);
        consumo.setTipoRif(1);

        // An empty string is the default when no active vehicle is stored. It is passed unchanged
        // to both getMezzo and getArrayConsumo.
        String idMezzo = variePreferenze.getString("veicoloAttivo", ""); //$NON-NLS-1$

        DbMezzo mezzoAttivo;
        final SqlMezzo instanzaMezzo = new SqlMezzo();
        mezzoAttivo = instanzaMezzo.getMezzo(idMezzo);

        SqlRif instanza = new SqlRif();
        ArrayList<DbConsumo> arrayRifornimenti = instanza.getArrayConsumo(2, idMezzo);

        //cerco l'id dei rifornimenti con foto
        String photoDir = MyApplication.getInstance().getAppContext().getExternalFilesDir(null) + File.separator + "photos" + File.separator;
        File dir = new File(photoDir);
        // listFiles returns null when the folder is missing or unreadable. The null and length
        // check below covers both cases.
        File[] fileList = dir.listFiles();
        String tipo;

        // The map works as a set of id prefixes, and its value 1 is never read.
        HashMap mappaFoto=new HashMap<String,Integer>();

        if (fileList!=null && fileList.length>0) //rileva se ci sono foto
        {
            for (File file : fileList) {
                // Only names longer than 36 characters count, keyed by their first 36 characters
                // and later matched against getTabId. A 40-character name like a 36-character id
                // plus ".jpg" adds that id. A name of exactly 36 characters is ignored.
                if (file.getName().length() > 36) {
                    tipo = file.getName().substring(0, 36);
                    mappaFoto.put(tipo,1);
                }
            }

            // Flags are rewritten only when the folder holds at least one file. Otherwise entries
            // keep whatever haFoto getArrayConsumo gave them.
            for(DbConsumo unRit : arrayRifornimenti) {
                if (mappaFoto.containsKey(unRit.getTabId())) {
                    unRit.setHaFoto(true); //presente la foto
                }
                else
                    unRit.setHaFoto(false);
            }
        }

        // The stored choice colours one label orange on entry: 0 marks tipo_1, 1 marks tipo_2, and
        // any other value marks tipo_3. The remaining labels keep their layout colours until a
        // card is tapped.
        tipo1=(TextView) findViewById(R.id.tipo_1);
        tipo2=(TextView) findViewById(R.id.tipo_2);
        tipo3=(TextView) findViewById(R.id.tipo_3);

        //cambiare colore se selezionato
        if (variePreferenze.getInt("pref_tipo_row_rifornimenti",0)==0)
            tipo1.setTextColor(ContextCompat.getColor(this, R.color.orange_500));
        else if (variePreferenze.getInt("pref_tipo_row_rifornimenti",0)==1)
            tipo2.setTextColor(ContextCompat.getColor(this, R.color.orange_500));
        else
            tipo3.setTextColor(ContextCompat.getColor(this, R.color.orange_500));


        // The first qualifying entry in getArrayConsumo's order wins, and break stops the search.
        // With no match, the placeholder stays.
        for(DbConsumo unRit : arrayRifornimenti) {
            if (unRit.getTipoRif()==1 && unRit.getParziale()==0 && unRit.isPrimoRifornimento()==false)
            {
                consumo=unRit;
                break;
            }
        }

        cardView = (CardView)findViewById(R.id.card_view);
        // All three holders bind the same consumo, so the previews differ only in the card layout
        // each one wraps.
        final RifornimentiHolder holderFull = new RifornimentiHolder(cardView,mezzoAttivo,variePreferenze);
        holderFull.bindRifListaRif(consumo);

        cardViewMinimal = (CardView)findViewById(R.id.card_view_minimal);
        final RifornimentiHolder holderMinimal = new RifornimentiHolder(cardViewMinimal,mezzoAttivo,variePreferenze);
        holderMinimal.bindRifListaRif(consumo);

        cardViewMinimalFoto = (CardView)findViewById(R.id.card_view_minimal_foto);
        final RifornimentiHolder holderMinimalFoto = new RifornimentiHolder(cardViewMinimalFoto,mezzoAttivo,variePreferenze);
        holderMinimalFoto.bindRifListaRif(consumo);

        cardView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // The static field changes the choice for the running TabAdapter at once. The
                // preference keeps it across restarts, and apply writes it in the background.
                TabAdapter.tipoRowRifornimenti = 0;
                variePreferenze.edit().putInt("pref_tipo_row_rifornimenti",0).apply();
                tipo1.setTextColor(ContextCompat.getColor(ChooseRowRifActivity.this, R.color.orange_500));
                // Labels that are not chosen turn blue_200 under the dark theme (number 1) and
                // indigo_800 otherwise.
                if (MyApplication.getInstance().getNumeroTema()==1) {
                    tipo2.setTextColor(ContextCompat.getColor(ChooseRowRifActivity.this, R.color.blue_200));
                    tipo3.setTextColor(ContextCompat.getColor(ChooseRowRifActivity.this, R.color.blue_200));
                } else {
                    tipo2.setTextColor(ContextCompat.getColor(ChooseRowRifActivity.this, R.color.indigo_800));
                    tipo3.setTextColor(ContextCompat.getColor(ChooseRowRifActivity.this, R.color.indigo_800));
                }
            }
        });

        // Same pattern as the first card, with index 1 and tipo_2 marked as chosen.
        cardViewMinimal.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                TabAdapter.tipoRowRifornimenti = 1;
                variePreferenze.edit().putInt("pref_tipo_row_rifornimenti",1).apply();
                tipo2.setTextColor(ContextCompat.getColor(ChooseRowRifActivity.this, R.color.orange_500));
                if (MyApplication.getInstance().getNumeroTema()==1) {
                    tipo1.setTextColor(ContextCompat.getColor(ChooseRowRifActivity.this, R.color.blue_200));
                    tipo3.setTextColor(ContextCompat.getColor(ChooseRowRifActivity.this, R.color.blue_200));
                } else {
                    tipo1.setTextColor(ContextCompat.getColor(ChooseRowRifActivity.this, R.color.indigo_800));
                    tipo3.setTextColor(ContextCompat.getColor(ChooseRowRifActivity.this, R.color.indigo_800));
                }
            }
        });

        // Same pattern again, with index 2 and tipo_3 marked as chosen.
        cardViewMinimalFoto.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                TabAdapter.tipoRowRifornimenti = 2;
                variePreferenze.edit().putInt("pref_tipo_row_rifornimenti",2).apply();
                tipo3.setTextColor(ContextCompat.getColor(ChooseRowRifActivity.this, R.color.orange_500));
                if (MyApplication.getInstance().getNumeroTema()==1) {
                    tipo1.setTextColor(ContextCompat.getColor(ChooseRowRifActivity.this, R.color.blue_200));
                    tipo2.setTextColor(ContextCompat.getColor(ChooseRowRifActivity.this, R.color.blue_200));
                } else {
                    tipo1.setTextColor(ContextCompat.getColor(ChooseRowRifActivity.this, R.color.indigo_800));
                    tipo2.setTextColor(ContextCompat.getColor(ChooseRowRifActivity.this, R.color.indigo_800));
                }
            }
        });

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
