/*
 * Screen where the user picks a home currency from a spinner and extra currencies from a list,
 * then saves the choice to the default shared preferences. onCreate builds the full currency table
 * from two parallel resource arrays and wires the spinner and list listeners. It ends by reading
 * the stored values and restoring the spinner, which refills the list. The spinner listener, the
 * list click handler and salva all share leValutePossibili, which also backs the list adapter. The
 * save menu item calls salva, which checks the input, rewrites the preference keys and closes the
 * screen only on success.
 */
package com.dorvano.myfuellog2.preferenze;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.dorvano.myfuellog2.BaseActivity;
import com.dorvano.myfuellog2.MainActivity;
import com.dorvano.myfuellog2.MyApplication;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.oggetti.Valuta;
import com.dorvano.myfuellog2.util.MyArrayAdapter;
import com.dorvano.myfuellog2.valute.AggiornaValute;
import com.dorvano.myfuellog2.valute.ValutaAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class CurrencyManagementActivity extends BaseActivity  {

	private File file;
	/**
	 * Every currency in resource order; spinner position p maps to index p-1, because spinner
	 * entry 0 is the "..." placeholder.
	 */
	private Valuta[] leValute;
    /**
     * Currencies other than the home one, each carrying its chosen flag; rebuilt on every spinner
     * selection.
     */
    private ArrayList<Valuta> leValutePossibili;

	static final String log_tag = "CurrencyManagementActivity";

    @SuppressWarnings("unused")
	private static final int REQUEST_WRITE_STORAGE = 112;
	
	private Spinner spinHome;
	private ValutaAdapter mAdapter;
	private ListView mListView;
	private String useCurrency;
	private TextView help, imageCurrency;
	private SwitchCompat buttonUseCurrencies;

    private Integer[] scelte;
	private ArrayList<String> isoScelti;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The theme must be set before setContentView so that the inflated layout uses it.
		int tema = MyApplication.getInstance().getNumeroTema();
		
		if (tema == 1) {
			setTheme(R.style.FullscreenThemeDark);
		}

		setContentView(R.layout.activity_gestisci_valute);

		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

		scelte = new Integer[200];
		
		if (toolbar != null) {
			setSupportActionBar(toolbar);
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setDisplayShowHomeEnabled(true);
			}
		    if (actionBar != null) actionBar.setTitle(getString(R.string.currency_management));
		    getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
			toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.green_600));
		}
		
        LinearLayout margine = findViewById(R.id.per_margine);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) margine.getLayoutParams();
        
        // misure[0] becomes the top margin and misure[1] the height of the spacer under the
        // toolbar.
        int[] misure = MainActivity.aggiustaToolBar(this);
        
        layoutParams.height = misure[1];
        layoutParams.topMargin = misure[0];
        
        margine.setLayoutParams(layoutParams);

		
        help = (TextView) findViewById(R.id.help);
        buttonUseCurrencies = (SwitchCompat) findViewById(R.id.button_use_currency);
        imageCurrency = (TextView) findViewById(R.id.image_currency);
		imageCurrency.setText(TabAdapter.getInstance().getSimboloCurrency());
		
		// Description i and ISO code i come from two arrays read by the same index, so the arrays
		// must have the same length and order.
		leValute = new Valuta[getResources().getStringArray(R.array.pref_currency_iso).length];
		
		for (int i=0; i<getResources().getStringArray(R.array.pref_currency_iso).length; i++) {
			Valuta v = new Valuta();
			v.setDescrizione(getResources().getStringArray(R.array.pref_currency_iso)[i]);
			v.setIso(getResources().getStringArray(R.array.pref_currency_cod_iso)[i]);
			leValute[i] = v;
		}
		
		ArrayList<String> leUnitaMisura   = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.pref_currency_iso)));
		leUnitaMisura.add(0, "...");
		
		leValutePossibili = new ArrayList<>();
		
		String[] isos = leUnitaMisura.toArray(new String[leUnitaMisura.size()]);		

        mListView = (ListView) findViewById(R.id.listView);
        mAdapter = new ValutaAdapter(this, leValutePossibili);
        mListView.setAdapter(mAdapter);
        mListView.setVisibility(View.INVISIBLE);
        spinHome = (Spinner) findViewById(R.id.spin_home_currency);

        final TextView scrittaScegli = (TextView) findViewById(R.id.scritta_scegli);
		
		spinHome.setAdapter(new MyArrayAdapter(this, this.getResources().getString(R.string.home_currency), isos, R.layout.custom_spinner));

		spinHome.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,int arg2, long arg3) {
				
				// Position 0 is the placeholder: the list is hidden, the help text is shown and
				// the switch is turned off.
				if (arg2 == 0) {
					mListView.setVisibility(View.INVISIBLE);
					scrittaScegli.setVisibility(View.INVISIBLE);
					help.setVisibility(View.VISIBLE);
					buttonUseCurrencies.setChecked(false);
				} else {
					scrittaScegli.setVisibility(View.VISIBLE);
					// useCurrency is assigned near the end of onCreate, so it must be set before
					// the first selection callback, or equals would be called on null.
					if (useCurrency.equals("y")) buttonUseCurrencies.setChecked(true);
					leValutePossibili.clear();
					int pos = 0;
					// every currency except the home one can be chosen
					for (String elenco : getResources().getStringArray(R.array.pref_currency_iso)) {
						// The match is on the description text; pos still advances for the skipped
						// entry, so it stays aligned with the ISO code array.
						if (!elenco.equals(spinHome.getSelectedItem().toString())) {
							Valuta valuta = new Valuta();
							valuta.setDescrizione(elenco);
							valuta.setIso(getResources().getStringArray(R.array.pref_currency_cod_iso)[pos]);
							leValutePossibili.add(valuta);
						}
						pos++;
					}
					mListView.setVisibility(View.VISIBLE);
					help.setVisibility(View.GONE);
					// Used as a set of ISO codes already saved under currency_ keys.
					HashMap<String, Integer> scelte = new HashMap<>();
                    final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(CurrencyManagementActivity.this);
					Map<String,?> keys = sharedPref.getAll();
					for(Map.Entry<String,?> entry : keys.entrySet()){
						// Pattern.matches checks the whole key, so only "currency_" followed by a
						// single digit counts: currency_1 matches, but currency_10 does not.
						if (Pattern.matches("^currency_\\d", entry.getKey())) {
							   scelte.put(sharedPref.getString(entry.getKey(), ""), 1);
						}
					}
					if (scelte.size() > 0) {
						// The Valuta objects are new on each selection, so earlier on-screen
						// toggles are lost and only the saved choices come back.
						for (Valuta valuta : leValutePossibili) { 
							if (scelte.containsKey(valuta.getIso())) {
								valuta.setScelta(true);
							}
						}
					}
					mAdapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
				int contaSelezioni = 0;
				for (Valuta value : leValutePossibili) {
					// This counts only when the tapped item is not yet chosen. With two items
					// chosen, tapping a third gives 2 > 1 and shows the toast. With one chosen,
					// the count is 1 and the tap is allowed. Deselecting always counts 0, so at
					// most two currencies can be chosen.
					if (value.isScelta() && !leValutePossibili.get(arg2).isScelta()) contaSelezioni++;
				}
				if (contaSelezioni > 1) {
					Toast.makeText(CurrencyManagementActivity.this, CurrencyManagementActivity.this.getString(R.string.choose_max_currency), Toast.LENGTH_SHORT).show();
				} else {
					if (leValutePossibili.get(arg2).isScelta()) {
						leValutePossibili.get(arg2).setScelta(false);
					} else {
						leValutePossibili.get(arg2).setScelta(true);
					}
					mAdapter.notifyDataSetChanged();
				}
			}
		});

        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        useCurrency = sharedPref.getString("useCurrency", "");
		String homeCurrency = sharedPref.getString("homeCurrency", "");
		// Spinner positions start at 1 for real entries. setSelection on a match fires the
		// listener, which rebuilds the list and marks the saved currencies.
		if (!homeCurrency.equals("")) {
			int pos = 1;
			for (Valuta val : leValute) {
				if (val.getIso().equals(homeCurrency))  spinHome.setSelection(pos);
				pos++;
			}
		}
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.currency_management_menu, menu);
        return true;
    }
    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.save:
		    	// Salva le valute scelte
                if (salva()) this.finish();

                return true;
            case android.R.id.home:
                // Up navigation closes the screen without saving.
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


	private boolean salva() {

        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
		
		if (buttonUseCurrencies.isChecked()) {
			useCurrency ="y";
		} else {
			useCurrency = "n";
		}
		
		// Saving with the placeholder still selected is refused.
		if (spinHome.getSelectedItemPosition() == 0) {
			Toast.makeText(this, getString(R.string.errore_dato,getString(R.string.home_currency)),Toast.LENGTH_SHORT).show();
			useCurrency = "n";
			return false;
		}
		
		// Given the check above, the position is at least 1, so index position-1 is within
		// leValute.
		String homeCurrency = spinHome.getSelectedItemPosition() > 0 ? leValute[spinHome.getSelectedItemPosition()-1].getIso()  : ""; 
		
		isoScelti = new ArrayList<>();
		
		for (Valuta value : leValutePossibili) { 
			if (value.isScelta()) {
				isoScelti.add(value.getIso());
			}
		}
		
		// Turning currencies on requires at least one chosen; with the switch off, an empty choice
		// is accepted.
		if (isoScelti.size() < 1 && useCurrency.equals("y")) {
			Toast.makeText(this, getString(R.string.choose_at_least_one),Toast.LENGTH_SHORT).show();
			return false;
		}

		// Every old currency_ key is removed first. SharedPreferences.Editor applies removals
		// before puts in the same commit, so rewriting currency_1 and others below is not undone.
		Map<String,?> keys = sharedPref.getAll();
		for(Map.Entry<String,?> entry : keys.entrySet()){
			if (Pattern.matches("^currency_\\d", entry.getKey())) {
				editor.remove(entry.getKey());
			}
		}

		editor.putString("homeCurrency",homeCurrency);

		// Keys are numbered from 1, so two choices are stored as currency_1 and currency_2.
		int pos = 0;
		for (String chiave : isoScelti) {
			pos++;
			editor.putString("currency_" + pos, chiave);
		}
		editor.putString("useCurrency", useCurrency);
		// apply writes the values in memory at once and to disk in the background.
		editor.apply();

		AggiornaValute av = new AggiornaValute();
		av.setContext(this);
		
		// prendiValoriValute is called only when currency use is on; the new preferences are
		// applied before this call.
		if (useCurrency.equals("y")) av.prendiValoriValute(); 
		
		return true;
	}
}
