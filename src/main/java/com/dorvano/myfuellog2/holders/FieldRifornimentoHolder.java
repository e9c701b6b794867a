/*
 * Shows one label taken from a tab-separated string.
 */
package com.dorvano.myfuellog2.holders;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.myfuellog2.R;

public class FieldRifornimentoHolder extends RecyclerView.ViewHolder {
    private final TextView dicitura;

    public FieldRifornimentoHolder(View itemView) {
        super(itemView);
        dicitura = itemView.findViewById(R.id.layout_testo);
    }

    public void bindEdit(String s) {
        // With "a\tb" the second field "b" is shown; split drops trailing empty fields, so "a\t"
        // yields one field and is shown whole.
        String[] campo = s.split("\\t");

        if (campo.length > 1)
            dicitura.setText(campo[1]);
        else
            dicitura.setText(s);
    }
}
