/*
 * Fills the rows of a fuel card's movement list. bindIniziale fills a summary row with the card's
 * initial and current values. bindMovimento fills one movement with its date, a description built
 * from its tipo, its notes, the amount and the running value after it. A tipoMovimento of 100
 * switches to the quantity label and plain two-decimal numbers instead of currency. Each amount
 * view gets a fixed colour when negative and a theme-dependent colour otherwise.
 */
package com.dorvano.myfuellog2.holders;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.myfuellog2.MyApplication;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.oggetti.FuelcardMovimento;
import com.dorvano.myfuellog2.tabdb.DBAdapter;

import java.text.NumberFormat;
import java.util.Locale;

public class FuelcardMovimentiHolder extends RecyclerView.ViewHolder {
    private final Context context;

    private final TextView descrizione;
    private final TextView data;
    private final TextView note;
    private final TextView numero;
    private final TextView importo;
    private final TextView importoIniziale;
    private final TextView importoAttuale;
    private final TextView importoPrg;
    private final ImageView icona;
    private final TextView scrittaValore;

    private final NumberFormat currencyFormatter;
    /**
     * Plain number format, set to exactly two decimals in the constructor; used for quantities and
     * for every movement amount.
     */
    private NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.getDefault());

    public FuelcardMovimentiHolder(View itemView) {
        super(itemView);

        //binding ui elements
        data = itemView.findViewById(R.id.data);
        descrizione = itemView.findViewById(R.id.descrizione);
        icona = itemView.findViewById(R.id.icona);
        numero = itemView.findViewById(R.id.numero);
        importo = itemView.findViewById(R.id.importo);
        importoPrg = itemView.findViewById(R.id.importoPrg);
        note = itemView.findViewById(R.id.note);
        importoIniziale = itemView.findViewById(R.id.valore_acquisto);
        importoAttuale = itemView.findViewById(R.id.valore_attuale);
        scrittaValore = itemView.findViewById(R.id.scritta_valore);

        currencyFormatter = TabAdapter.getInstance().getCurrencyFormatter();
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setMinimumFractionDigits(2);
        context = DBAdapter.getInstance().getContext();
    }

    public void bindIniziale(FuelcardMovimento record) {
        // A null record leaves the views unchanged, here and in bindMovimento.
        if (record != null) {
            // Initial and current value share one format: with 100 both show as plain numbers such
            // as 40.00 and 12.50 under the quantity label, and any other type shows both in
            // currency form.
            if (record.getTipoMovimento() == 100) {
                this.scrittaValore.setText(context.getString(R.string.quantity));
                this.importoIniziale.setText(String.format(Locale.getDefault(),"%s", numberFormat.format(record.getImportoIniziale())));
                this.importoAttuale.setText(String.format(Locale.getDefault(),"%s", numberFormat.format(record.getImportoAttuale())));
            } else {
                this.scrittaValore.setText(context.getString(R.string.value));
                this.importoIniziale.setText(String.format(Locale.getDefault(),"%s", currencyFormatter.format(record.getImportoIniziale())));
                this.importoAttuale.setText(String.format(Locale.getDefault(),"%s", currencyFormatter.format(record.getImportoAttuale())));
            }
            // Only the current value is coloured here; the initial value keeps its layout colour.
            // Theme 1 gets a different non-negative colour from the other themes.
            if (record.getImportoAttuale() < 0) {
                this.importoAttuale.setTextColor(0xffff0000);
            } else {
                if (MyApplication.getInstance().getNumeroTema() == 1) {
                    this.importoAttuale.setTextColor(0xffcccccc);
                } else {
                    this.importoAttuale.setTextColor(0xff0000ff);
                }
            }
        }
    }

    public void bindMovimento(FuelcardMovimento movimento) {
        if (movimento != null) {
            data.setText(DateUtils.formatDateTime(context, movimento.getDataMov(), DateUtils.FORMAT_ABBREV_MONTH
                    | DateUtils.FORMAT_ABBREV_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
                    | DateUtils.FORMAT_SHOW_TIME));
            note.setText(movimento.getNote());

            String messaggioAggiuntivo;
            // tipo 1 is labelled with the recharge string; every other tipo shows the Rifornimento
            // string followed by getNomeMezzo.
            if (movimento.getTipo() == 1) {
                messaggioAggiuntivo = context.getString(R.string.recharge);
            } else {
                messaggioAggiuntivo = context.getString(R.string.Rifornimento) + " " + movimento.getNomeMezzo();
            }

            this.descrizione.setText(messaggioAggiuntivo);
            double importo = movimento.getImporto();
            double importoProg = movimento.getImportoProg();

            // The movement amount always uses the plain two-decimal format; only the running value
            // switches to currency when tipoMovimento is not 100.
            this.importo.setText(String.format(Locale.getDefault(),"%s", numberFormat.format(importo)));
            if (movimento.getTipoMovimento() == 100) {
                this.importoPrg.setText(String.format(Locale.getDefault(),"%s", numberFormat.format(importoProg)));
            } else {
                this.importoPrg.setText(String.format(Locale.getDefault(),"%s", currencyFormatter.format(importoProg)));
            }
            // The two amounts are coloured independently by their own sign: an amount of -30 with
            // a running value of 70 shows the first in the negative colour and the second in the
            // theme colour.
            if (importo < 0) {
                this.importo.setTextColor(0xffff0000);
            } else {
                if (MyApplication.getInstance().getNumeroTema() == 1) {
                    this.importo.setTextColor(0xffcccccc);
                } else {
                    this.importo.setTextColor(0xff0000ff);
                }
            }
            if (importoProg < 0) {
                this.importoPrg.setTextColor(0xffff0000);
            } else {
                if (MyApplication.getInstance().getNumeroTema() == 1) {
                    this.importoPrg.setTextColor(0xffcccccc);
                } else {
                    this.importoPrg.setTextColor(0xff0000ff);
                }
            }
        }
    }
}
