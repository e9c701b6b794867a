/*
 * Binds one row of the home list to a single holder class; the row can be a park entry with a map,
 * a refuel, an expense or a section header. The constructor checks the inflated view for key ids
 * to tell which layout it got. It looks up only that layout's views and leaves the others null, so
 * the caller must use the bind method that matches the layout. Each bind method reads a DbConsumo
 * entry, often with its DbMezzo vehicle, and writes text, colours and visibility. Most fields get
 * a value on every branch, so a recycled row keeps no text from an earlier entry. One Calendar and
 * one HH:mm formatter are shared by all binds for dates and times.
 */
package com.dorvano.myfuellog2.holders;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvano.myfuellog2.MyApplication;
import com.dorvano.myfuellog2.R;
import com.dorvano.myfuellog2.TabAdapter;
import com.dorvano.myfuellog2.oggetti.DbConsumo;
import com.dorvano.myfuellog2.oggetti.PerCalcoloConsumo;
import com.dorvano.myfuellog2.tabdb.DBAdapter;
import com.dorvano.myfuellog2.tabdb.DbMezzo;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.mikepenz.iconics.view.IconicsImageView;
import com.mikepenz.iconics.view.IconicsTextView;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class HomeHolder extends RecyclerView.ViewHolder {

    private TextView data;
    private TextView ora;
    private TextView odo;
    private TextView descrizione;
    private TextView importo;
    private IconicsImageView iconOdo;
    private LinearLayout linearMarca;
    private TextView quantita;
    private TextView scrittaLitri;
    private TextView euroLitro;
    private TextView distanza;
    private TextView km;
    private TextView scrittaKm;
    private IconicsTextView weather;
    private TextView marca;
    private TextView indirizzo;
    private MapView mapView;
    /**
     * Taken from the DBAdapter singleton, not from the view, and used for resources, date
     * formatting and map initialisation.
     */
    private final Context context;

    /**
     * Reused by every bind, which calls setTime first, so it carries nothing from one row to the
     * next.
     */
    private Calendar cal;
    private SimpleDateFormat sdfOra;
    /**
     * Currency formatter supplied by TabAdapter, used for every amount shown by this holder.
     */
    private final NumberFormat nf;


    protected HomeHolder(View v) {
        super(v);
        sdfOra = new SimpleDateFormat("HH:mm", Locale.getDefault());
        nf = TabAdapter.getInstance().getCurrencyFormatter();
        context = DBAdapter.getInstance().getContext();
        cal = Calendar.getInstance(Locale.getDefault());
        data = v.findViewById(R.id.data);
        // No date view means the header layout, whose only view is descrizione, used by
        // bindRifListaRottura; the lookup stops here.
        if (data==null) {
            descrizione  =  v.findViewById(R.id.descrizione);
            return;
        }
        ora = v.findViewById(R.id.ora);
        odo = v.findViewById(R.id.odo);
        iconOdo = v.findViewById(R.id.icon_odo);
        importo = v.findViewById(R.id.importo);
        // A date but no amount means the park layout with a map, bound by bindRifListaPark.
        if (importo==null) {
            mapView = v.findViewById(R.id.map_detail);
            return;
        }

        linearMarca = v.findViewById(R.id.Linear_marca);
        quantita = v.findViewById(R.id.quantita);
        // No quantity view means the expense layout for bindRifListaMan, which shows a description
        // instead of fuel figures; otherwise the refuel views used by bindRifListaRif are looked
        // up.
        if (quantita==null) {
            descrizione  =  v.findViewById(R.id.descrizione);
        } else {
        scrittaLitri = v.findViewById(R.id.scritta_litri);
            euroLitro = v.findViewById(R.id.euro_litro);
            distanza = v.findViewById(R.id.consumo);
            km = v.findViewById(R.id.km);
            scrittaKm = v.findViewById(R.id.scritta_km);
            weather = v.findViewById(R.id.weather);

        }
        // Brand and address are looked up for both the expense and the refuel layouts.
        marca = v.findViewById(R.id.marca);
        indirizzo = v.findViewById(R.id.indirizzo);



    }

    /**
     * Shows the date and time of a park entry and, when the layout has a map, a pin at its stored
     * position; the vehicle argument is not read.
     */
    public void bindRifListaPark(final DbConsumo cs, DbMezzo mezzo) {


        cal.setTime(cs.getDataRif());

        data.setText(DateUtils.formatDateTime(context, cal.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY));
        ora.setText(sdfOra.format(cal.getTimeInMillis()));

        if (mapView != null) {
            // A latitude of 0 counts as no stored position, so the map is hidden instead of being
            // centred on zero.
            if (cs.getLatitudine() != 0) {
                mapView.setVisibility(View.VISIBLE);
                // MapView needs onCreate before getMapAsync; the pin and camera are set in the
                // callback, which runs once the map is ready.
                mapView.onCreate(null);
                mapView.getMapAsync(googleMap -> {
                    MapsInitializer.initialize(context);
                    // Clearing first removes the pin that this recycled holder drew for an earlier
                    // entry.
                    googleMap.clear();
                    LatLng location = new LatLng(cs.getLatitudine(), cs.getLongitudine());
                    Marker marker = googleMap.addMarker(new MarkerOptions()
                            .position(location)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin)));

                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 16));

                    // The info window gets a title and the address only when an address is stored
                    // and it is not the "..." placeholder.
                    if (!cs.getIndirizzo().equals("") && !cs.getIndirizzo().equals("...")) {
                        marker.setTitle(context.getResources().getString(R.string.parked));
                        marker.setSnippet(cs.getIndirizzo());
                    }

                });
            } else {
                mapView.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Fills a refuel row: date, odometer, quantity with its unit, distance, amount and unit price.
     * It also shows the station and a consumption label whose colour compares this refuel with the
     * average.
     */
    public void bindRifListaRif(DbConsumo cs, DbMezzo mezzo) {

        cal.setTime(cs.getDataRif());

        data.setText(DateUtils.formatDateTime(context, cal.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY));
        ora.setText(sdfOra.format(cal.getTimeInMillis()));

        // Distance unit 2 stores the odometer as minutes, which TabAdapter.getPeriodoDaMinuti
        // shows as a period; other units show the plain integer.
        if (mezzo.getUnitaDistanza() == 2) {
            odo.setText(TabAdapter.getPeriodoDaMinuti(cs.getOdo()));
        } else
        odo.setText(String.format(Locale.getDefault(), "%d", cs.getOdo()));

        String measureUnit, measureUnitAbbrev;
        // Types above 1 use the vehicle's second fuel and its unit index um2, others use um1. The
        // index selects from both fuel_unit and fuel_unit_abbrev, so it must be in range for each
        // array.
        if (cs.getTipoRif() > 1) {
            measureUnit = context.getResources().getStringArray(R.array.fuel_unit)[mezzo.getUm2()];
            measureUnitAbbrev = context.getResources().getStringArray(R.array.fuel_unit_abbrev)[mezzo.getUm2()];
        } else {
            measureUnit = context.getResources().getStringArray(R.array.fuel_unit)[mezzo.getUm1()];
            measureUnitAbbrev = context.getResources().getStringArray(R.array.fuel_unit_abbrev)[mezzo.getUm1()];
        }
        quantita.setText(String.format(Locale.getDefault(), "%.2f", cs.getQuantita()));
        scrittaLitri.setText(measureUnit);
        if (mezzo.getUnitaDistanza() == 2) {
            // For minute-based vehicles, a zero effective distance falls back to the odometer
            // value, and the unit label is cleared.
            if (cs.getDistanzaEffettiva() == 0) {
                km.setText(TabAdapter.getPeriodoDaMinuti(cs.getOdo()));
            } else {
                km.setText(TabAdapter.getPeriodoDaMinuti(cs.getDistanzaEffettiva()));
            }
            scrittaKm.setText("");

        } else {
            km.setText(String.format(Locale.getDefault(), "%d", cs.getDistanzaEffettiva()));
            scrittaKm.setText(TabAdapter.getInstance().getStrChilometri(mezzo));

        }
        importo.setText(nf.format(cs.getImporto()));

        // The unit price is the amount divided by the quantity, to three decimals. For example,
        // 60.00 for 40.00 units gives 1.500, followed by the currency symbol and the unit
        // abbreviation. A quantity of zero or less leaves the field blank instead of dividing.
        if (cs.getQuantita() > 0) {
            euroLitro.setText(String.format(Locale.getDefault(), "%.3f %s/%s", (cs.getImporto() / cs.getQuantita()), TabAdapter.getInstance().getSimboloCurrency(), measureUnitAbbrev));
        } else {
            euroLitro.setText("");
        }
        if (cs.getMarca() != null && !cs.getMarca().equals("")) {
            marca.setText(cs.getMarca());
        } else {
            marca.setText("");
        }
        if (cs.getIndirizzoStazione() != null && !cs.getIndirizzoStazione().equals("")) {
            indirizzo.setText(cs.getIndirizzoStazione());
        } else {
            indirizzo.setText("");
        }
        // Precedence for the consumption slot: the fuel type name in red for second-fuel refuels,
        // nothing for the first refuel, a grey partial label, "(...)" when no tank amount is
        // known, and otherwise the computed description.
        if (cs.getTipoRif() > 1) {
            int tipoAlimentazione = mezzo.getAlimentazione2();
            String[] tipoCarburante = context.getResources().getStringArray(R.array.fuel_types);
            distanza.setText(tipoCarburante[tipoAlimentazione]);
            distanza.setTextColor(Color.RED);
        } else if (cs.isPrimoRifornimento()) {
            distanza.setText("");
        } else {
            int chilometri = cs.getDistanza();
            double chilometriEffettivi = cs.getDistanzaEffettiva();
            double serbatoio = cs.getSerbatoio();
            if (cs.getParziale() == 1) {
                distanza.setText(context.getResources().getString(R.string.parziale));
                distanza.setTextColor(ContextCompat.getColor(context, R.color.grey_600));
            } else {
                distanza.setTextColor(ContextCompat.getColor(context, R.color.blue));
                if (serbatoio == 0) {
                    distanza.setText("(...)");
                } else {
                    // The label text comes from calcolaConsumo; the local ratio below is used only
                    // to pick its colour.
                    PerCalcoloConsumo calcConsumo = TabAdapter.getInstance().calcolaConsumo(mezzo, serbatoio, chilometri, cs.getImporto(), cs.getTipoRif());
                    // Distance per unit of fuel: 600 over 40 gives 15.0. The int distance is
                    // widened because serbatoio is a double.
                    double consumo = chilometri / serbatoio;

                    // percentage deviation from the average consumption, used to pick the text colour
                    double variazioneMedio = ((consumo - cs.getConsumoMedio()) / cs.getConsumoMedio()) * 100;
                    // With 15.0 against an average of 13.0, the deviation is about +15.4, above
                    // 14, so the row gets the top colour. Values from -7 to 7 inclusive get the
                    // neutral colour. Theme 1 uses the 400 shades and every other theme the 700
                    // shades.
                    if (MyApplication.getInstance().getNumeroTema() == 1) {
                        if (variazioneMedio > 14) {
                            distanza.setTextColor(ContextCompat.getColor(context, R.color.green_400));
                        } else if (variazioneMedio > 7) {
                            distanza.setTextColor(ContextCompat.getColor(context, R.color.teal_400));
                        } else if (variazioneMedio < -14) {
                            distanza.setTextColor(ContextCompat.getColor(context, R.color.red_400));
                        } else if (variazioneMedio < -7) {
                            distanza.setTextColor(ContextCompat.getColor(context, R.color.deep_purple_300));
                        } else {
                            distanza.setTextColor(ContextCompat.getColor(context, R.color.light_blue_400));
                        }
                    } else {
                        if (variazioneMedio > 14) {
                            distanza.setTextColor(ContextCompat.getColor(context, R.color.green_700));
                        } else if (variazioneMedio > 7) {
                            distanza.setTextColor(ContextCompat.getColor(context, R.color.light_green_700));
                        } else if (variazioneMedio < -14) {
                            distanza.setTextColor(ContextCompat.getColor(context, R.color.red_700));
                        } else if (variazioneMedio < -7) {
                            distanza.setTextColor(ContextCompat.getColor(context, R.color.amber_700));
                        } else {
                            distanza.setTextColor(ContextCompat.getColor(context, R.color.grey_700));
                        }
                    }
                    distanza.setText(calcConsumo.getDescrizione());
                }
            }
        }
        // Weather and steps text is optional. The view is hidden when there is none and made
        // visible again otherwise, because an earlier row bound to this holder may have hidden it.
        if (cs.getVisualizzaMeteoESteps() == null || cs.getVisualizzaMeteoESteps().equals("")) {
            weather.setVisibility(View.GONE);
        } else {
            weather.setText(cs.getVisualizzaMeteoESteps());
            weather.setVisibility(View.VISIBLE);
        }


    }


    /**
     * Fills an expense row: date, time, an optional odometer reading, a description found by the
     * entry's icon id, the amount, and an optional brand and address.
     */
    public void bindRifListaMan(DbConsumo cs, DbMezzo mezzo) {

        cal.setTime(cs.getDataRif());
        // An odometer of 0 or less means none was entered. The icon becomes INVISIBLE, so it keeps
        // its space, and the value is left blank.
        if (cs.getOdo() > 0) {
            data.setText(DateUtils.formatDateTime(context, cal.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY));
            ora.setText(sdfOra.format(cal.getTimeInMillis()));
            iconOdo.setVisibility(View.VISIBLE);
            odo.setText(String.format("%d", cs.getOdo()));
        } else {
            data.setText(DateUtils.formatDateTime(context, cal.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY));
            ora.setText(sdfOra.format(cal.getTimeInMillis()));
            iconOdo.setVisibility(View.INVISIBLE);
            odo.setText("");
        }


        descrizione.setText(DBAdapter.getInstance().getDescrizioneSpesa(cs.getIcona()));
        importo.setText(nf.format(cs.getImporto()));
        // isVuoto stays true only when both brand and address are empty; in that case their whole
        // container row is hidden as well.
        boolean isVuoto = true;
        if (cs.getMarca() != null && !cs.getMarca().equals("")) {
            marca.setText(cs.getMarca());
            marca.setVisibility(View.VISIBLE);
            isVuoto = false;
        } else {
            marca.setText("");
            marca.setVisibility(View.GONE);
        }
        if (cs.getIndirizzoStazione() != null && !cs.getIndirizzoStazione().equals("")) {
            indirizzo.setText(cs.getIndirizzoStazione());
            indirizzo.setVisibility(View.VISIBLE);
            isVuoto = false;
        } else {
            indirizzo.setText("");
            indirizzo.setVisibility(View.GONE);
        }
        if (isVuoto) {
            linearMarca.setVisibility(View.GONE);
        } else {
            linearMarca.setVisibility(View.VISIBLE);
        }

    }


    /**
     * Fills a section header: tipoRif 0 gives the fuel heading and any other value gives the
     * expenses heading; descrizione is the only view this layout has.
     */
    public void bindRifListaRottura(DbConsumo cs, DbMezzo mezzo) {

        if (cs.getTipoRif() == 0) {
            descrizione.setText(context.getString(R.string.carburante_png));
        } else {
            descrizione.setText(context.getString(R.string.expenses));
        }

    }


}
