/*
 * Shows the popup for a pie slice in one of two modes, fixed by which constructor ran. Given a
 * spending group, it looks up the description of the row at the slice's x index, strips the image
 * suffix from its icon name, and shows that with the amount in currency format. Given a list of
 * period expenses, it totals those matching the year and month set through setAnno and setMese,
 * works out the slice's percentage, and shows more detail for smaller slices. For that mode
 * setLeIcone must supply a label for each x index before a slice under 10% is shown.
 */
package com.dorvano.myfuellog2.grafici;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

import com.dorvano.myfuellog2.MyApplication;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.oggetti.DbRaggruppamentoSpesa;
import com.dorvano.myfuellog2.oggetti.DbRigaSpesa;
import com.dorvano.myfuellog2.oggetti.SpesePeriodo;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

public class CustomMarkerViewPie extends MarkerView {

    private TextView tvContent;
    private ArrayList<String> leIcone;
    /**
     * Currency formatter taken from the TabAdapter singleton when the marker is created, so it
     * must exist by then.
     */
    private NumberFormat numberFormat = TabAdapter.getInstance().getCurrencyFormatter();
    /**
     * The group mode is used whenever this is non-null; setLeSpese alone does not switch modes.
     */
    private DbRaggruppamentoSpesa raggruppamentoSpesa;
    private ArrayList<SpesePeriodo> leSpese;
    /**
     * Year and month default to 0 until setAnno and setMese are called, and only expenses matching
     * both count toward the total.
     */
    private int anno;
    private int mese;


    public CustomMarkerViewPie(Context context, int layoutResource, DbRaggruppamentoSpesa aRaggruppamentoSpesa) {
        super(context, layoutResource);

        tvContent = (TextView) findViewById(R.id.tvContent);
        if (MyApplication.getInstance().getNumeroTema() == 1)
            tvContent.setTextColor(Color.WHITE);
        raggruppamentoSpesa = aRaggruppamentoSpesa;
        leSpese = null;
    }

    // c'è anche un costruttore che si aspetta un arraylist di spese
    public CustomMarkerViewPie(Context context, int layoutResource, ArrayList<SpesePeriodo> aLeSpese) {
        super(context, layoutResource);

        tvContent = (TextView) findViewById(R.id.tvContent);
        if (MyApplication.getInstance().getNumeroTema() == 1)
            tvContent.setTextColor(Color.WHITE);
        raggruppamentoSpesa = null;
        leSpese = aLeSpese;
    }

    public void setAnno(int annotemp) {
        anno = annotemp;
    }

    public void setMese(int mesetemp) {
        mese = mesetemp;
    }

    public void setLeSpese(ArrayList<SpesePeriodo> aleSpese) {
        leSpese = aleSpese;
    }

    public void setLeIcone(ArrayList<String> aleIcone) {
        leIcone = aleIcone;
    }

    // callbacks every time the MarkerView is redrawn, can be used to update the
    // content (user-interface)
    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        DecimalFormat df;
        // A null group means the expense-list mode built by the second constructor.
        if (raggruppamentoSpesa == null) {
            // If no expense matches the year and month, sumSpesa stays 0 and the division gives
            // infinity (or NaN for a zero slice); both fail the comparisons below, so only the
            // amount is shown.
            double sumSpesa = 0;
            for (SpesePeriodo sp : leSpese) {
                System.out.println("sp " + sp.getAnno() + "/" + sp.getMese() + "   " + anno + "/" + mese + " icona " + sp.getIcona());
                if (sp.getAnno() == anno) {
                    if (sp.getMese() == mese) {
                        sumSpesa = sumSpesa + sp.getImporto();
                    }
                }
            }
            if (highlight != null)
                System.out.println("Hilight = " + highlight + " e " + highlight.getXIndex());
            // Example: a 15 slice out of a 300 total gives 5.0, which takes the middle branch and
            // shows the icon label and amount.
            double chePercent = (e.getVal() / sumSpesa) * 100;
            System.out.println("chePercent " + chePercent + leSpese.get(e.getXIndex()).getIcona() + " e " + e.getVal() + " " + sumSpesa);
            // Below 2% the percentage is added with one decimal and grouping, so 5 out of 300
            // (1.666…) prints as 1.7 %; from 2% to under 10% the icon label and amount are shown;
            // from 10% up only the amount.
            if (chePercent < 2) {
                df = new DecimalFormat("###,###,##0.0");
                tvContent.setText(String.format("  %s %%  \n  %s  \n  %s  ", df.format(chePercent), leIcone.get(e.getXIndex()), numberFormat.format(e.getVal())));
            } else if (chePercent < 10)
                tvContent.setText(String.format("  %s  \n  %s  ", leIcone.get(e.getXIndex()), numberFormat.format(e.getVal())));
            else
                tvContent.setText(String.format("  %s  ", numberFormat.format(e.getVal())));
        } else
            tvContent.setText(String.format("  %s  \n  %s  ", DBAdapter.getInstance().getDescrizioneSpesa(((DbRigaSpesa) raggruppamentoSpesa.getRigaSpesa().get(e.getXIndex())).getIcona().replaceAll(".png", "")), numberFormat.format(e.getVal())));

    }

    @Override
    public int getXOffset(float xpos) {
        // Shifts the popup left by a fifth of its width instead of centring it on the touched
        // point.
        return -(getWidth() / 5);
    }

    @Override
    public int getYOffset(float ypos) {
        // this will cause the marker-view to be above the selected value
        return -getHeight();
    }

}
