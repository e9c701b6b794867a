/*
 * Shows the entries of Constants.MARCHE as an icon grid and hands the chosen one back to the
 * caller. A tap puts that entry in the result intent under "ICONA", sets RESULT_OK and finishes,
 * so the activity is meant to be started for a result.
 */
package com.dorvano.myfuellog2.veicoli;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.dorvano.myfuellog2.MyApplication;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.spese.CustomGridMarcheViewAdapter;
import com.dorvano.myfuellog2.util.Constants;

public class ListaIconeMarcheActivity extends Activity {

	GridView gridView;
	CustomGridMarcheViewAdapter customGridAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is set before setContentView, because a theme applied after inflation would
		// not reach the views already built. A value of 1 selects the dark theme.
		if (MyApplication.getInstance().getNumeroTema() == 1)
			setTheme(R.style.FullscreenThemeDark);
		setContentView(R.layout.activity_grid_marche);
		gridView = (GridView) findViewById(R.id.gridView1);
		customGridAdapter = new CustomGridMarcheViewAdapter(this,
				R.layout.row_grid_icon, Constants.MARCHE);
		gridView.setAdapter(customGridAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				System.out.println("Cliccato su " + Constants.MARCHE.get(pos));
				Intent intent = new Intent();
				// The adapter was built from the same Constants.MARCHE list, so pos indexes the
				// tapped icon directly.
				intent.putExtra("ICONA", Constants.MARCHE.get(pos));
				setResult(Activity.RESULT_OK, intent);
				finish();

			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

}
