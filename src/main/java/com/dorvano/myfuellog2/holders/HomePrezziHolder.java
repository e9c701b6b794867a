/*
 * Binds one row of a fuel-station price list, which is either a full station entry or a divider
 * with a single label. The constructor tells the two layouts apart by whether the price view
 * exists. For the divider it looks up only the distance view, so bindRifListaPrezziDivisore must
 * be used there and bindRifListaPrezzi only on the full layout. Entries of type "ELE" get no
 * price, date or calendar icon, and their distance is shown in the price slot.
 */
package com.dorvano.myfuellog2.holders;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.oggetti.ImpiantoEPrezzi;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.view.IconicsImageView;

import java.util.Locale;

public class HomePrezziHolder  extends RecyclerView.ViewHolder {


    private TextView distanza;
    private TextView prezzo;
    private TextView ifSelf;
    private TextView marca;
    private TextView indirizzo;
    private TextView impianto;
    private TextView direzione;
    private TextView data;
    private IconicsImageView preferito;
    private IconicsImageView iconaInfo;
    private IconicsImageView iconaCalendario;
    private TextView url;
    private TextView note;

    private final Context context;

    public HomePrezziHolder(View v) {
        super(v);
        context = DBAdapter.getInstance().getContext();
        distanza = v.findViewById(R.id.distanza);
        prezzo = v.findViewById(R.id.prezzo);
        // Divider layout: only distanza is looked up, and bindRifListaPrezziDivisore writes into
        // it.
        if (prezzo == null) {
            return;
        }
        ifSelf = v.findViewById(R.id.if_self);
        marca = v.findViewById(R.id.marca);
        indirizzo = v.findViewById(R.id.indirizzo);
        impianto = v.findViewById(R.id.impianto);
        direzione = v.findViewById(R.id.direzione);
        data = v.findViewById(R.id.data);
        preferito = v.findViewById(R.id.preferito);
        iconaCalendario = v.findViewById(R.id.icona_calendario);
        iconaInfo =  v.findViewById(R.id.icona_info);
        url =  v.findViewById(R.id.url_touch);
        note =  v.findViewById(R.id.note);

    }


    public void bindRifListaPrezzi(ImpiantoEPrezzi ie) {
        // The filled star uses the solid colour. The second value adds a leading alpha byte, which
        // makes the outline star translucent.
        int amber = Color.parseColor("#fdd835");
        int amberTrasparente = Color.parseColor("#60fdd835");

        if (ie.getTipo()!=null && ie.getTipo().equals("ELE")) {
            prezzo.setText("");
            iconaCalendario.setVisibility(View.GONE);
        } else {
            // The price is shown to three decimals, followed by the euro sign, using the locale's
            // decimal separator.
            prezzo.setText(String.format(Locale.getDefault(), "%.3f" + "\u20ac", ie.getPrezzo()));
            iconaCalendario.setVisibility(View.VISIBLE);
        }
        // Shows the fuel name and, on a second line, "Self" when isSelf is 1; otherwise the second
        // line is empty.
        ifSelf.setText(String.format(Locale.getDefault(), "%s%n%s", ie.getCarburante(), (ie.getIsSelf() == 1 ? "Self" : "")));
        // The station name is used when the brand is empty; getMarca must not return null here.
        if (ie.getMarca().equals("")){
            marca.setText(ie.getNome());
        } else {
            marca.setText(ie.getMarca());
        }
        indirizzo.setText(String.format(Locale.getDefault(), "%s %s (%s)", ie.getIndirizzo(), ie.getComune(), ie.getProvincia()));
        impianto.setText(ie.getImpianto());
        // Above 1000 m the distance is shown in km with one decimal, so 1500 gives 1.5 Km; exactly
        // 1000 m and below stay in whole metres.
        if (ie.getDistanzaMetri() > 1000) {
            double distanzaKm = (double) ie.getDistanzaMetri() / (double) 1000;
            distanza.setText(String.format(Locale.getDefault(), "%.1f Km", distanzaKm));
        } else {
            distanza.setText(String.format(Locale.getDefault(), "%d m", ie.getDistanzaMetri()));
        }
        // Replaces the blank price set earlier with the distance text, so this line must run after
        // distanza has been filled.
        if (ie.getTipo()!=null && ie.getTipo().equals("ELE")) prezzo.setText(distanza.getText().toString());
        direzione.setText(ie.getDirezione());

        if (ie.getNote() != null && !ie.getNote().equals("")) {
            iconaInfo.setVisibility(View.VISIBLE);
            note.setText(ie.getNote());
        } else {
            iconaInfo.setVisibility(View.GONE);
            note.setText("");
        }

        if (ie.getTipo()!=null && ie.getTipo().equals("ELE")){
            data.setText("");
        } else if (ie.getDataAggiornamento() == 0) {
            data.setText("...");
        } else {
            data.setText(DateUtils.formatDateTime(context, ie.getDataAggiornamento(), DateUtils.FORMAT_ABBREV_ALL));
        }
        if (ie.isPreferito()) {
            preferito.setIcon(new IconicsDrawable(context).icon("cmd-star").color(amber));
        } else {
            preferito.setIcon(new IconicsDrawable(context).icon("cmd-star-outline").color(amberTrasparente));
        }

        if (ie.getUrl() == null || ie.getUrl().equals("")) {
            url.setText("");
            url.setVisibility(View.GONE);
        } else {
            url.setText(ie.getUrl());
            url.setVisibility(View.VISIBLE);
        }

    }
    /**
     * Writes the entry's brand into the only view the divider layout has.
     */
    public void bindRifListaPrezziDivisore(ImpiantoEPrezzi ie) {
        distanza.setText(ie.getMarca());
    }

}
