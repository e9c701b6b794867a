/*
 * Fills each list row from mio_list_item with a Valuta's description and a checkbox that mirrors
 * isScelta. The same list given to ArrayAdapter is kept in modelItems, so getView reads what the
 * adapter holds.
 */
package com.dorvano.myfuellog2.valute;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.oggetti.Valuta;

import java.util.ArrayList;

public class ValutaAdapter extends ArrayAdapter<Valuta>{
	Context context;
	private ArrayList<Valuta> modelItems = null;

	public ValutaAdapter(Context context
			, ArrayList<Valuta> resource
			){
		
		super(context, R.layout.mio_list_item, resource);
		this.modelItems = resource;

		this.context = context;

	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// The context must be an Activity, or this cast throws. Every call inflates a new row and
		// ignores convertView, so nothing from an earlier row is carried over.
		LayoutInflater inflater = ((Activity) context).getLayoutInflater();
		View rowView = inflater.inflate(R.layout.mio_list_item, parent, false);
		TextView textView = (TextView) rowView.findViewById(R.id.textView1);
		CheckBox chk = (CheckBox) rowView.findViewById(R.id.checkBox1);
		textView.setText(modelItems.get(position).getDescrizione());
		if(modelItems.get(position).isScelta())
			chk.setChecked(true);
		else
			chk.setChecked(false);
		
		return rowView;
	}

}
