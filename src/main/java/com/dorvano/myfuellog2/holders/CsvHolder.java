/*
 * Shows one CSV column as a RecyclerView row: its sample datum, the name of the field assigned to
 * it and that field's format, or a prompt and a blank format when relativo is null. A long press
 * opens a context menu listing every entry of the rif_fields string array. bindCsv reads that same
 * array one slot higher, so relativo 0 shows entry 1 and relativo 2 shows entry 3.
 */
package com.dorvano.myfuellog2.holders;

import android.content.Context;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.oggetti.Csv;
import com.dorvano.myfuellog2.tabdb.DBAdapter;

public class CsvHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {

    private final Context context;

    private final TextView dato;
    private final TextView formato;
    private final TextView relativo;

    public CsvHolder(View itemView) {
        super(itemView);

        context = DBAdapter.getInstance().getContext();

        dato = itemView.findViewById(R.id.dato);
        relativo = itemView.findViewById(R.id.relativo);
        formato = itemView.findViewById(R.id.formato);

        itemView.setOnCreateContextMenuListener(this); // registra il menu contestuale (vedi sotto)
    }

    public void bindCsv(Csv record_csv) {
        dato.setText(record_csv.getDato());
        if (record_csv.getRelativo() == null) {
            relativo.setText(context.getString(R.string.long_click_to_assign));
            formato.setText("");
        } else {
            relativo.setText(context.getResources().getStringArray(R.array.rif_fields)[record_csv.getRelativo() + 1]);
            formato.setText((record_csv.getFormato()));
        }
    }

    // menu contestuale
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        String[] option_list = context.getResources().getStringArray(R.array.rif_fields);
        menu.setHeaderTitle("Select Field");
        for (int i = 0;i<option_list.length;i++) {
            // Every menu item uses the row view's id as its item id, so only the order value i
            // tells the entries apart.
            menu.add(Menu.NONE, v.getId(), i, option_list[i]);
        }
    }

}
