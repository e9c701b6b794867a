/*
 * Binds one row of the parking list from a Parcheggio entry. The row shows the vehicle name and
 * brand image, whether the car is parked or in use, and the location with weather and note. It
 * also shows how long ago the entry was made and an optional expiry. All views are looked up once
 * in the constructor, and each bind then sets their text, colour and visibility from the entry.
 */
package com.dorvano.myfuellog2.holders;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.myfuellog2.MyApplication;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.oggetti.Parcheggio;
import com.dorvano.myfuellog2.oggetti.PerWeather;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.mikepenz.iconics.view.IconicsTextView;

import java.util.Locale;

public class ParcheggiHolder extends RecyclerView.ViewHolder {

        private final TextView nome;
        private final ImageView icona;
        private final ImageView nota;
        private final TextView quando;
        private final TextView indirizzo;
        private final TextView tipo;
        private final IconicsTextView scadenza;

        private final Context context;

        public ParcheggiHolder(View v) {
                super(v);
                this.context = DBAdapter.getInstance().getContext();
                nome = v.findViewById(R.id.nome);
                icona = v.findViewById(R.id.icona);
                nota = v.findViewById(R.id.nota);
                quando = v.findViewById(R.id.quando);
                indirizzo = v.findViewById(R.id.indirizzo);
                tipo = v.findViewById(R.id.tipo);
                scadenza = v.findViewById(R.id.scadenza);


        }


        public void bindParcheggioLista(Parcheggio p) {

                nome.setText(p.getNomeVeicolo());

                // The brand is stored as an image file name, and removing ".png" gives the
                // drawable name. Any failure, such as a null brand, leaves the name empty, and an
                // empty name falls back to the "auto" drawable.
                String marcaVeicolo = "";
                try {
                         marcaVeicolo = p.getMarcaVeicolo().replaceAll(".png", "");
                } catch (Exception ig) {
                }
                if (marcaVeicolo.equals("")) marcaVeicolo = "auto";

                    // getIdentifier finds the drawable by name at run time and returns 0 when no
                    // resource has that name.
                    icona.setImageResource(context.getResources().getIdentifier(marcaVeicolo, "drawable", context.getPackageName()));

                // tipo 1 marks the car as in use; any other value shows it as parked.
                if (p.getTipo()==1){
                    tipo.setText(context.getString(R.string.in_car));
                }
                else {
                    tipo.setText(context.getString(R.string.parked));
                }
                // The location text prefers the stored address, then "lat,lon" when either
                // coordinate is non-zero, and otherwise stays empty.
                String indirizzoCoord = "";
                if (p.getIndirizzo()!=null && !p.getIndirizzo().equals("")) {
                        indirizzoCoord = p.getIndirizzo();
                } else if (p.getLatitude() != 0 || p.getLongitude() != 0) {
                        indirizzoCoord = String.format(Locale.getDefault(), "%s,%s", p.getLatitude() + "", p.getLongitude() + "");
                }
                 PerWeather pw = new PerWeather();
                 String strMeteo = "";
                 // Weather is added only when conditions are stored and TabAdapter.stringaTempo
                 // reports them as representable. It is padded with spaces so it sits between the
                 // location and the note.
                 if (p.getWeatherConditions() != null && !p.getWeatherConditions().equals("")) {
                     pw = TabAdapter.stringaTempo("2", p.getWeatherTemperature(), p.getWeatherConditions(), p.getQuando(), false);
                     if (!pw.isNonRappresentabile()) {
                         strMeteo = " " + pw.getStringaTempo() + " ";
                     }
                 }

                 // The note, when present, goes in parentheses after the location and weather;
                 // getNote must not return null.
                 if (!p.getNote().equals("")) {
                   indirizzo.setText(String.format(Locale.getDefault(), "%s%s (%s)", indirizzoCoord, strMeteo, p.getNote()));
                 } else {
                     indirizzo.setText(String.format(Locale.getDefault(), "%s%s", indirizzoCoord, strMeteo));
                 }

                // Shows the time relative to now with minute resolution; entries more than a week
                // old show the date instead.
                quando.setText(DateUtils.getRelativeDateTimeString(context, p.getQuando(), DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));

                // An expiry of 0 means none is set, and the expiry line is hidden.
                if (p.getScadenzaParcheggio() != 0) {
                        scadenza.setVisibility(View.VISIBLE);
                        // highlight parking that expires within ten minutes
                        if (p.getScadenzaParcheggio() < (System.currentTimeMillis() + 600000)) {
                                // Expiries already in the past also turn red, because they too
                                // fall below now plus ten minutes.
                                scadenza.setTextColor(Color.RED);
                        } else {
                                // When not close to expiry, theme 1 uses light grey and every
                                // other theme dark grey.
                                if (MyApplication.getInstance().getNumeroTema() == 1) {
                                        scadenza.setTextColor(Color.LTGRAY);
                                } else {
                                        scadenza.setTextColor(Color.DKGRAY);
                                }
                        }

                        // IconicsTextView draws the {cmd-timer} token as an icon in front of the
                        // relative expiry time.
                        scadenza.setText(String.format("%s %s", "{cmd-timer}", DateUtils.getRelativeDateTimeString(context, p.getScadenzaParcheggio(), DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0)));
                } else {
                        scadenza.setVisibility(View.GONE);
                }


        }
}
