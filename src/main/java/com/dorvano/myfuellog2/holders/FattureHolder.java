/*
 * Binds one expense record into a list row. The icon and description are looked up through
 * DBAdapter from the record's icon key. The row also shows the odometer or engine hours, the total
 * coloured by sign, the long-form date, officina and notes, a photo marker and a table of the
 * record's individual lines. That table is rebuilt on every bind by adding one three-column
 * TableRow per RigaFattura to the testata container.
 */
package com.dorvano.myfuellog2.holders;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.myfuellog2.MyApplication;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.oggetti.Fattura;
import com.dorvano.myfuellog2.oggetti.IconaSpesa;
import com.dorvano.myfuellog2.oggetti.RigaFattura;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.mikepenz.iconics.IconicsDrawable;

import java.text.DateFormat;
import java.util.Locale;

public class FattureHolder extends RecyclerView.ViewHolder {
    private final Context context;

    private final LinearLayout testata;

    private final TextView descrizione;
    private final ImageView icona, photo;
    private final LinearLayout linearNote;
    private final TextView periodo;
    private final TextView importo;
    private final TextView note;
    private final TextView km;

    public FattureHolder(View itemView) {
        super(itemView);

        testata = itemView.findViewById(R.id.testata);
        descrizione = itemView.findViewById(R.id.descrizione);
        icona = itemView.findViewById(R.id.icona);
        periodo = itemView.findViewById(R.id.periodo);
        importo = itemView.findViewById(R.id.importo);
        note = itemView.findViewById(R.id.note);
        km = itemView.findViewById(R.id.km);
        photo = itemView.findViewById(R.id.photo);
        linearNote = itemView.findViewById(R.id.linear_note);
        context = DBAdapter.getInstance().getContext();
    }

    public void bindFatturaLista(Fattura fatt, DbMezzo qualeMezzo) {
        // Holders are recycled, so the rows added by the previous bind are cleared first; without
        // this each rebind would append another copy of the line table.
        testata.removeAllViews();

        DateFormat df = android.text.format.DateFormat.getLongDateFormat(DBAdapter.getInstance().getContext());
        IconaSpesa ia = DBAdapter.getInstance().getIconaSpesa(fatt.getIcona());
        // Icon precedence: a stored bitmap first, then an Iconics icon tinted with its colour at
        // 48dp, then the plain drawable resource id.
        if (ia.getBitmap() != null) {
            icona.setImageBitmap(ia.getBitmap());
        } else {
            if (ia.getIcon() != null) {
                icona.setImageDrawable(new IconicsDrawable(context).icon(ia.getIcon()).color(ia.getColor()).sizeDp(48));
            } else {
                icona.setImageResource(ia.getResId());
            }
        }
        descrizione.setText(DBAdapter.getInstance().getDescrizioneSpesa(fatt.getIcona()));

        if (fatt.getOdo() > 0) {
            // Distance unit 2 treats odo as minutes and shows hours with one decimal, e.g. 150
            // becomes 2.5; any other unit shows odo cast to int. A non-positive odo blanks the
            // view.
            if (qualeMezzo.getUnitaDistanza() == 2) {
                km.setText(String.format(Locale.getDefault(),"%s: %.1f", context.getApplicationContext().getString(R.string.time_hours), (double) fatt.getOdo() / 60));
            } else {
                km.setText(String.format(Locale.getDefault(), "%s: %d", context.getApplicationContext().getString(R.string.odo), (int) fatt.getOdo()));
            }
        } else {
            km.setText("");
        }

        importo.setText(TabAdapter.getInstance().getCurrencyFormatter().format(fatt.getImportoTotale()));
        // Negative totals are red in every theme; otherwise theme 1 gets a different colour
        // resource from all other themes.
        if (fatt.getImportoTotale() < 0) {
            importo.setTextColor(ContextCompat.getColor(context, R.color.red));
        } else {
            if (MyApplication.getInstance().getNumeroTema() == 1) {
                importo.setTextColor(ContextCompat.getColor(context, R.color.light_blue_400));
            } else {
                importo.setTextColor(ContextCompat.getColor(context, R.color.blue));
            }
        }
        periodo.setText(df.format(fatt.getDataSpesa()));

        // getOfficina and getNote must both be non-null, since equals is called on them. When both
        // are filled the text is "officina - note"; when one is empty, only the other is shown.
        if (fatt.getOfficina().equals("")) {
            note.setText(fatt.getNote());
        } else {
            if (fatt.getNote().equals("")) {
                note.setText(fatt.getOfficina());
            } else {
                note.setText(String.format(Locale.getDefault(), "%s - %s", fatt.getOfficina(), fatt.getNote()));
            }
        }
        if (fatt.isHaFoto()) {
            photo.setVisibility(View.VISIBLE);
        } else {
            photo.setVisibility(View.GONE);
        }
        // Each line becomes a row of three zero-width cells weighted 3, 2 and 3, so description,
        // note and amount take 3/8, 2/8 and 3/8 of the width. An empty line list leaves testata
        // empty.
        for (RigaFattura riga : fatt.getLeRighe()) {

            TableRow tr = new TableRow(context);
            tr.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 10f));

            TextView c1 = new TextView(context);
            c1.setLayoutParams(new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, 3f));
            c1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);

            // The line's icon key has any ".png" removed before the description lookup, so
            // "name.png" is looked up as "name".
            c1.setText(DBAdapter.getInstance().getDescrizioneSpesa(riga.getIcona().replace(".png", "")));
            if (MyApplication.getInstance().getNumeroTema() == 1) {
                c1.setTextColor(ContextCompat.getColor(context, R.color.white));
            } else {
                c1.setTextColor(ContextCompat.getColor(context, R.color.black));
            }
            tr.addView(c1);

            TextView c2 = new TextView(context);
            c2.setLayoutParams(new TableRow.LayoutParams(0, LayoutParams.MATCH_PARENT, 2f));
            c2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
            c2.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            c2.setText(riga.getNote());
            if (MyApplication.getInstance().getNumeroTema() == 1) {
                c2.setTextColor(ContextCompat.getColor(context, R.color.grey_300));
            } else {
                c2.setTextColor(ContextCompat.getColor(context, R.color.grey_600));
            }
            tr.addView(c2);

            TextView c3 = new TextView(context);
            c3.setLayoutParams(new TableRow.LayoutParams(0, LayoutParams.MATCH_PARENT, 3f));
            c3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
            c3.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            c3.setText(TabAdapter.getInstance().getCurrencyFormatter().format(riga.getImporto()));

            // A negative line amount is red regardless of theme, like the total above.
            if (riga.getImporto() < 0) {
                c3.setTextColor(ContextCompat.getColor(context, R.color.red));
            } else if (MyApplication.getInstance().getNumeroTema() == 1) {
                c3.setTextColor(ContextCompat.getColor(context, R.color.white));
            } else {
                c3.setTextColor(ContextCompat.getColor(context, R.color.black));
            }
            tr.addView(c3);

            testata.addView(tr);
        }

    }

}
