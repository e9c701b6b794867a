/*
 * Fills one diary row in one of two modes, both working from the Context held by the DBAdapter
 * singleton. bindDiarioLista shows a summary entry: a date label shaped by its periodo, the
 * odometer, the note, the distance from the previous entry and how that distance compares with
 * kmPrevisti. bindDiarioNote shows a single note with date and time, an optional odometer and a
 * currency amount. It hides the line holding them when both are zero.
 */
package com.dorvano.myfuellog2.holders;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.myfuellog2.MyApplication;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.oggetti.Diario;
import com.dorvano.myfuellog2.tabdb.DBAdapter;

import java.text.NumberFormat;
import java.util.Locale;

public class DiarioHolder extends RecyclerView.ViewHolder {
    private final Context context;

    private final LinearLayout lineaOdo;
    private final TextView data;
    private final TextView odo;
    private final TextView note;
    private final TextView importo;
    private final TextView daPrecedente;

    /**
     * Integer formatter in the default locale, so distances get locale grouping and no decimals.
     */
    private final NumberFormat nf;

    public DiarioHolder(View itemView) {
        super(itemView);
        context = DBAdapter.getInstance().getContext();

        data = itemView.findViewById(R.id.data);
        odo = itemView.findViewById(R.id.odo);
        note = itemView.findViewById(R.id.note);
        importo = itemView.findViewById(R.id.importo);
        daPrecedente = itemView.findViewById(R.id.da_precedente);

        nf = NumberFormat.getIntegerInstance(Locale.getDefault());
        lineaOdo = itemView.findViewById(R.id.linea_odo);
    }

    public void bindDiarioLista(Diario record_diario) {
        int flags = DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE
                | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_ABBREV_MONTH;

        // periodo 1 gets weekday and full date, 2 a month/year pair built from getMese and
        // getAnno, 3 month and year without the day, and 5 the year alone; any other value does
        // not touch the date text.
        if (record_diario.getPeriodo() == 1) {
            data.setText(DateUtils.formatDateTime(context, record_diario.getQuando(), flags));
        } else if (record_diario.getPeriodo() == 2) {
            data.setText(String.format(Locale.getDefault(), "%d/%d", record_diario.getMese(), record_diario.getAnno()));
        } else if (record_diario.getPeriodo() == 3) {
            data.setText(DateUtils.formatDateTime(context, record_diario.getQuando(),
                    DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));
        } else if (record_diario.getPeriodo() == 5) { // solo l'anno
            data.setText(String.format(Locale.getDefault(), "%d", record_diario.getAnno()));
        }

        odo.setText(String.format(Locale.getDefault(), "%d", record_diario.getOdo()));
        note.setText(record_diario.getNote());

        // A zero daPrecedente blanks the comparison. Otherwise the text is the media label,
        // kmPrevisti and the signed gap: kmPrevisti 500 with daPrecedente 420 gives "… 500 (-80)",
        // with 530 gives "… 500 (+30)", and an exact match shows "(+0)".
        if (record_diario.getDaPrecedente() == 0) {
            importo.setText("");
        } else {
            if (record_diario.getDaPrecedente() < record_diario.getKmPrevisti()) {
                importo.setText(String.format(Locale.getDefault(),
                        "%s %s (-%s)",
                        context.getString(R.string.media),
                        nf.format(record_diario.getKmPrevisti()),
                        nf.format(record_diario.getKmPrevisti() - record_diario.getDaPrecedente())));
            } else {
                importo.setText(String.format(Locale.getDefault(),
                        "%s %s (+%s)",
                        context.getString(R.string.media),
                        nf.format(record_diario.getKmPrevisti()),
                        nf.format(record_diario.getDaPrecedente() - record_diario.getKmPrevisti())));
            }
        }

        // Only tipo 1 rows update this view. A negative distance is formatted as its absolute
        // value with a minus put in front, e.g. -1200 becomes "-1,200" in an English locale, and
        // turns red_400. Zero or more gets a plus sign and a colour chosen by theme.
        if (record_diario.getTipo() == 1) {
            if (record_diario.getDaPrecedente() < 0) {
                daPrecedente.setText(String.format(Locale.getDefault(), "-%s", nf.format(-record_diario.getDaPrecedente())));
                daPrecedente.setTextColor(ContextCompat.getColor(context,R.color.red_400));
            } else {
                daPrecedente.setText(String.format(Locale.getDefault(), "+%s", nf.format(record_diario.getDaPrecedente())));

                if (MyApplication.getInstance().getNumeroTema() == 1)
                    daPrecedente.setTextColor(ContextCompat.getColor(context,R.color.grey_200));
                else
                    daPrecedente.setTextColor(ContextCompat.getColor(context,R.color.black));
            }
        }
    }

    public void bindDiarioNote(Diario diarioNote) {

        data.setText(DateUtils.formatDateTime(context, diarioNote.getQuando(), DateUtils.FORMAT_SHOW_TIME
                | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH));
        // The odometer is written only when positive; otherwise the view keeps the text it already
        // had.
        if (diarioNote.getOdo() > 0) {
            odo.setText(String.format(Locale.getDefault(), "%d", diarioNote.getOdo()));
        }
        note.setText(diarioNote.getNote());
        if (diarioNote.getImporto() > 0) {
            importo.setText(TabAdapter.getInstance().getCurrencyFormatter().format(diarioNote.getImporto()));
        } else {
            importo.setText("");
        }

        // The odometer and amount line is hidden only when both values are exactly zero; a
        // negative amount keeps it visible with the amount blanked.
        if ((diarioNote.getOdo() == 0) && (diarioNote.getImporto() == 0)) {
            lineaOdo.setVisibility(View.GONE);
        } else {
            lineaOdo.setVisibility(View.VISIBLE);
        }
    }
}
