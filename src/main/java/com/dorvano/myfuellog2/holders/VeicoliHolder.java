/*
 * Fills one row of the vehicle list from a `DbMezzo`: name, brand and year, brand icon, odometer,
 * fuel types and units, last consumption, colour swatch and notes. The constructor looks up every
 * child view once and loads the fuel-type and fuel-unit string arrays. `bindVeicoloLista` then
 * maps the record's numeric codes onto those arrays. It can be called again on the same holder
 * when the row is recycled.
 */
package com.dorvano.myfuellog2.holders;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.tabdb.DbMezzo;

import java.text.NumberFormat;
import java.util.Locale;

public class VeicoliHolder extends RecyclerView.ViewHolder {

    /**
     * Both formatters use the default locale as it stands when the holder is built, so digit
     * grouping and decimal marks follow the device settings.
     */
    private NumberFormat integerFormatter = NumberFormat.getIntegerInstance();
    private NumberFormat decimalFormatter = NumberFormat.getNumberInstance();

    /**
     * The context comes from the `DBAdapter` singleton rather than from the view, and serves
     * resource, array and drawable lookups.
     */
    private final Context context = DBAdapter.getInstance().getContext();

    private final TextView marcaAnno;
    private final TextView nome;
    private final ImageView icona;
    private final ImageView colore;
    private final TextView odo;
    private final TextView carburante1;
    private final TextView carburante2;
    private final TextView consumo;
    private final TextView um1;
    private final TextView um2;
    private final TextView attenzione;
    private final TextView note;
    public final ImageView handleView;

    private String[] iFuel;
    private String[] iUm;

    public VeicoliHolder(View view) {
        super(view);
        marcaAnno   = view.findViewById(R.id.marca_anno);
        nome        = view.findViewById(R.id.nome);
        icona       = view.findViewById(R.id.icona);
        colore      = view.findViewById(R.id.colore);
        odo         = view.findViewById(R.id.dettagli3);
        carburante1 = view.findViewById(R.id.carburante1);
        carburante2 = view.findViewById(R.id.carburante2);
        consumo     = view.findViewById(R.id.consumo);
        um1         = view.findViewById(R.id.um1);
        um2         = view.findViewById(R.id.um2);
        attenzione  = view.findViewById(R.id.attenzione);
        note        = view.findViewById(R.id.note);
        handleView  = view.findViewById(R.id.handle);
        // The stored fuel and unit values are positions in these arrays, so their order in the
        // resources must match the codes saved in the database.
        iFuel       = context.getResources().getStringArray(R.array.fuel_types);
        iUm         = context.getResources().getStringArray(R.array.fuel_unit);
    }



    public void bindVeicoloLista (final DbMezzo m) {

        nome.setText (m.getNome());

        // The year is appended only when positive; for example, year 2015 gives "<brand> 2015",
        // while 0 shows just the brand text.
        if (m.getAnno() > 0) {
            marcaAnno.setText(String.format(Locale.getDefault(), "%s %d", TabAdapter.getStringResourceByName(m.getMarcaVeicolo()), m.getAnno()));
        } else {
            marcaAnno.setText(TabAdapter.getStringResourceByName(m.getMarcaVeicolo()));
        }

        // The drawable name is the brand string with its "png" extension match removed. A null
        // brand throws inside the try and leaves the empty string, which then falls back to the
        // "auto" drawable.
        String mIcon = "";
        try {
            mIcon = m.getMarcaVeicolo().replaceAll(".png","");
        } catch (Exception exc){
        }
        if (mIcon.equals("")) {
            mIcon = "auto";
        }

        try {
            // `getIdentifier` returns 0 when no drawable has that name, and any exception from
            // setting the image is only printed.
            icona.setImageResource (context.getResources().getIdentifier (mIcon, "drawable", context.getPackageName()));
        } catch (Exception exc) {exc.printStackTrace();}

        odo.setText (String.format(Locale.getDefault(), "%s %s", TabAdapter.getInstance().getStrChilometri(m), integerFormatter.format(m.getOdoAttuale())));


        // An index at or past the end of the array is replaced by entry 0; for example, code 9
        // with five fuel types shows `iFuel[0]`.
        int mAlimentazione1 = m.getAlimentazione1();
        if (mAlimentazione1 >= iFuel.length) {
            mAlimentazione1 = 0;
        }
        carburante1.setText(iFuel[mAlimentazione1]);

        int mUm1 = m.getUm1();
        if (mUm1 >= iUm.length) {
            mUm1 = 0;
        }
        um1.setText(iUm[mUm1]);

        int mAlimentazione2 = m.getAlimentazione2();
        if (mAlimentazione2 >= iFuel.length) {
            mAlimentazione2 = 0;
        }
        // Code 0, including an out-of-range code clamped to 0, means no second fuel, so both
        // second-fuel labels are blanked rather than left from a previous binding.
        if (mAlimentazione2 > 0) {
            carburante2.setText(iFuel[mAlimentazione2]);
            int mUm2 = m.getUm2();
            if (mUm2 >= iUm.length) {
                mUm2 = 0;
            }
            um2.setText(iUm[mUm2]);
        } else {
            carburante2.setText("");
            um2.setText("");
        }

        consumo.setText(decimalFormatter.format(m.getUltimoConsumo()));

        // With no colour the swatch shows the white resource. Otherwise `Color.parseColor` sets
        // the background and clears the image; a string it cannot parse is swallowed and the view
        // keeps what it showed before.
        if (m.getColore() == null || m.getColore().equals("")) {
            colore.setImageResource(R.color.white);
        } else {
            try {
                colore.setBackgroundColor(Color.parseColor(m.getColore()));
                colore.setImageDrawable(null);
            } catch (Exception e) {
            }
        }

        note.setText (m.getNote());

    }

}
