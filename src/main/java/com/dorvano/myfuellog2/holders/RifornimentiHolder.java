/*
 * Binds one row of a RecyclerView list of refuel entries (DbConsumo) to its views, formatting
 * values by the settings of a vehicle (DbMezzo). The constructor looks up one of two view sets:
 * the totals layout, recognised by the presence of linea_consumo, or the single-entry layout.
 * bindRifListaRif first brings the vehicle in line with the "veicoloAttivo" preference. It then
 * fills either the totals row (tab id "T") or an entry row with date, quantity, cost, unit price,
 * odometer, station details, category and notes, consumption coloured by its deviation from the
 * average, photo and map. The fields dbMezzo, strChilometri, usaRiserva, cal and fotoAttesa carry
 * state between binds of the recycled holder, and mettiLaFoto relies on fotoAttesa to discard
 * stale image loads.
 */
package com.dorvano.myfuellog2.holders;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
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
import com.dorvano.myfuellog2.tabdb.SqlMezzo;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.mikepenz.iconics.view.IconicsTextView;

import java.io.File;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Silences deprecation warnings for the whole class, such as the Glide SimpleTarget used in
 * mettiLaFoto.
 */
@SuppressWarnings("deprecation")
public class RifornimentiHolder extends RecyclerView.ViewHolder {

    /**
     * Taken from the DBAdapter singleton rather than from the item view, and used for every
     * string, resource array and colour lookup.
     */
    private final Context context;
    /**
     * Vehicle whose units, fuel types and categories format the row; bind replaces it when its tab
     * id no longer matches idPref.
     */
    private DbMezzo dbMezzo;
    private TextView data;
    private TextView quantita;
    private TextView importo;
    private TextView odo;
    private TextView km;
    private TextView euroLitro;
    /**
     * consumo gets the alternate consumption text or a status label (first or partial refuel),
     * while consumo2 gets the main consumption text or the second fuel name, coloured accordingly.
     */
    private TextView consumo, consumo2;
    private TextView marca;
    private TextView indirizzo;
    private TextView categoria;
    private TextView note;
    /**
     * Shows either the distance covered on the second fuel or the number of days since the
     * previous refuel, depending on the entry.
     */
    private TextView kmCarb2;
    private ImageView photo;
    private ImageView fuelcard;
    private IconicsTextView weather;
    private ImageView immagine;
    private MapView mapView;
    /**
     * Shared formatter obtained from TabAdapter, used for every amount shown as money.
     */
    private NumberFormat currencyFormatter;
    private int haPermessi;
    /**
     * Distance unit label for the current dbMezzo; it is recomputed whenever dbMezzo is replaced
     * so labels never mix vehicles.
     */
    private String strChilometri;

    /**
     * Non-null only in the totals layout; the constructor uses it to decide which view group to
     * look up, and the fields of the other group stay null.
     */
    private LinearLayout lineaConsumo;
    private TextView descrizione, descrizione1, descrizione1a, descrizione2, descrizione3, descrizione4;
    private TextView descImporto, descImporto1, descImporto1a, descImporto2, descImporto3, descImporto4;
    private LinearLayout llBifuel;
    /**
     * Read once in the constructor and never refreshed, so bind compares against the active
     * vehicle as it was when this holder was created.
     */
    private String idPref;
    /**
     * Reused on each bind for the date text and the day difference, so its time is overwritten
     * repeatedly within one bind.
     */
    private Calendar cal = Calendar.getInstance(Locale.getDefault());
    /**
     * Decides which label a partial refuel shows: the reserve text when true, the plain partial
     * text otherwise.
     */
    private boolean usaRiserva;
    private final SharedPreferences preferenze;
    /**
     * File most recently requested for immagine; the Glide callback compares against it so a
     * recycled holder ignores bitmaps meant for an earlier entry.
     */
    private File fotoAttesa;

    /**
     * Requires a non-null veicoloAttivo, since its tab id is read immediately. The totals branch
     * of bind uses its views without null checks, so totals entries must only be bound to holders
     * built from the layout containing linea_consumo.
     */
    public RifornimentiHolder(View v, DbMezzo veicoloAttivo, SharedPreferences preferenze) {
        super(v);

        this.preferenze = preferenze;

        dbMezzo = veicoloAttivo;

        context = DBAdapter.getInstance().getContext();

        // Read here for the vehicle passed in, and read again when bind switches to another
        // vehicle. It picks the partial-refuel label.
        if (preferenze.getBoolean("calcolo_consumo_" + dbMezzo.getTabId(), false))
            usaRiserva = true;


        // An empty string is the default when no active vehicle is stored; bind then finds it
        // unequal to any tab id and tries to load that vehicle.
        idPref = preferenze.getString("veicoloAttivo", "");

        currencyFormatter = TabAdapter.getInstance().getCurrencyFormatter();

        // The two layouts are told apart by this single view: with it, only the totals views are
        // looked up; without it, only the entry views.
        lineaConsumo = v.findViewById(R.id.linea_consumo);
        if (lineaConsumo != null) {

            descrizione = v.findViewById(R.id.descrizione);
            descrizione1 = v.findViewById(R.id.descrizione1);
            descrizione1a = v.findViewById(R.id.descrizione1a);
            descrizione2 = v.findViewById(R.id.descrizione2);
            descrizione3 = v.findViewById(R.id.descrizione3);
            descrizione4 = v.findViewById(R.id.descrizione4);

            descImporto = v.findViewById(R.id.descImporto);
            descImporto1 = v.findViewById(R.id.descImporto1);
            descImporto1a = v.findViewById(R.id.descImporto1a);
            descImporto2 = v.findViewById(R.id.descImporto2);
            descImporto3 = v.findViewById(R.id.descImporto3);
            descImporto4 = v.findViewById(R.id.descImporto4);

            // The two-fuel row exists in both layouts, so it is looked up in each branch and
            // null-checked wherever it is used.
            llBifuel = v.findViewById(R.id.riga_bifuel);
        } else {

            data = v.findViewById(R.id.data);
            quantita = v.findViewById(R.id.quantita);
            importo = v.findViewById(R.id.importo);
            odo = v.findViewById(R.id.dettagli3);
            km = v.findViewById(R.id.km);
            euroLitro = v.findViewById(R.id.euroLitro);
            consumo = v.findViewById(R.id.consumo);
            consumo2 = v.findViewById(R.id.consumo2);
            marca = v.findViewById(R.id.marca);
            indirizzo = v.findViewById(R.id.indirizzo);
            categoria = v.findViewById(R.id.categoria);
            note = v.findViewById(R.id.note);
            kmCarb2 = v.findViewById(R.id.km_carb2);
            photo = v.findViewById(R.id.photo);
            fuelcard = v.findViewById(R.id.fuelcard);
            llBifuel = v.findViewById(R.id.riga_bifuel);
            weather = v.findViewById(R.id.weather);
            immagine = v.findViewById(R.id.immagine);

            mapView = v.findViewById(R.id.map);
        }
        // Lets code that only holds the item view retrieve this holder.
        v.setTag(this);

        // Computed for the vehicle passed in; bind refreshes it if the active vehicle differs.
        strChilometri = TabAdapter.getInstance().getStrChilometri(dbMezzo);
    }

    /**
     * Fills the views for one entry. A tab id of "T" takes the totals branch; any other value,
     * including null, takes the entry branch, where every view is null-checked because the layout
     * may lack it.
     */
    public void bindRifListaRif(final DbConsumo lista) {

        // Vehicle, distance label and usaRiserva are refreshed together and in this order, because
        // the last two are derived from the new vehicle. Any exception is printed and binding
        // continues with whatever dbMezzo holds at that point.
        try {
            if (!dbMezzo.getTabId().equals(idPref)) {
                dbMezzo = new SqlMezzo().getMezzo(idPref);

                strChilometri = TabAdapter.getInstance().getStrChilometri(dbMezzo);

                usaRiserva = preferenze.getBoolean("calcolo_consumo_" + dbMezzo.getTabId(), false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Totals row
        if (lista.getTabId() != null && lista.getTabId().equals("T")) {

            descrizione.setText(String.format(Locale.getDefault(), "%s %s", context.getString(R.string.total), strChilometri));

            descrizione2.setText(String.format(Locale.getDefault(), "%s %s",
                    context.getString(R.string.total), context.getString(R.string.importo)));

            // Builds a label such as currency symbol, slash, first fuel unit abbreviation; getUm1
            // must be a valid index into fuel_unit_abbrev.
            String strUnita = String.format(Locale.getDefault(), "%s/%s",
                    TabAdapter.getInstance().getSimboloCurrency(),
                    context.getResources().getStringArray(R.array.fuel_unit_abbrev)[dbMezzo.getUm1()]);

            // A non-null brand on a totals entry is appended to the unit price label and, further
            // down, also hides the consumption line.
            if (lista.getMarca() != null)
                descrizione3.setText(String.format(Locale.getDefault(), "%s %s", strUnita, lista.getMarca()));
            else
                descrizione3.setText(strUnita);

            // A positive second-fuel amount switches the totals to the two-fuel layout, labelling
            // each fuel with its type and unit and showing that amount with two decimals.
            if (lista.getImportoPerCalcolo() > 0) {

                if (llBifuel != null) llBifuel.setVisibility(View.VISIBLE);

                descrizione1.setText(String.format(Locale.getDefault(), "%s %s",
                        context.getResources().getStringArray(R.array.fuel_types)[dbMezzo.getAlimentazione1()],
                        context.getResources().getStringArray(R.array.fuel_unit)[dbMezzo.getUm1()]));

                descrizione1a.setText(String.format(Locale.getDefault(), "%s %s",
                        context.getResources().getStringArray(R.array.fuel_types)[dbMezzo.getAlimentazione2()],
                        context.getResources().getStringArray(R.array.fuel_unit)[dbMezzo.getUm2()]));

                descImporto1a.setText(String.format(Locale.getDefault(), "%.2f", lista.getImportoPerCalcolo()));
            } else {

                // Single fuel: the second-fuel row is hidden and the quantity label reads as a
                // plain total in the first fuel unit.
                if (llBifuel != null) llBifuel.setVisibility(View.GONE);

                descrizione1.setText(String.format(Locale.getDefault(), "%s %s",
                        context.getString(R.string.total), context.getResources().getStringArray(R.array.fuel_unit)[dbMezzo.getUm1()]));
            }

            // Effective distance is an integer and is shown without a unit here; the unit appears
            // in descrizione.
            descImporto.setText(String.format(Locale.getDefault(), "%d", lista.getDistanzaEffettiva()));

            descImporto1.setText(String.format(Locale.getDefault(), "%s",
                    String.format(Locale.getDefault(), "%.2f", lista.getQuantita())));

            descImporto2.setText(currencyFormatter.format(lista.getImporto()));

            if (lista.getMarca() != null) {

                lineaConsumo.setVisibility(View.GONE);
            } else {
                lineaConsumo.setVisibility(View.VISIBLE);

                // Consumption for the totals is computed from the tank quantity and distance, with
                // fuel type 1 passed as the last argument.
                PerCalcoloConsumo calcolo = TabAdapter.getInstance().calcolaConsumo(
                        dbMezzo, lista.getSerbatoio(), lista.getDistanza(), lista.getImporto(), 1);

                descImporto4.setText(String.format(Locale.getDefault(), "%.3f", calcolo.getRisultato()));

                descrizione4.setText(calcolo.getSoloDescrizione());
            }

            // Average unit price is amount divided by quantity, for example 60.00 / 40.00 gives
            // 1.500; a zero quantity yields Infinity or NaN text, since this is double division.
            descImporto3.setText(String.format(Locale.getDefault(), "%.3f", lista.getImporto() / lista.getQuantita()));

        } else {
            String unita;

            // A refuel type above 1 takes the second fuel's unit abbreviation; 1 or lower takes
            // the first.
            if (lista.getTipoRif() > 1) {
                unita = context.getResources().getStringArray(R.array.fuel_unit_abbrev)[dbMezzo.getUm2()];
            } else
                unita = context.getResources().getStringArray(R.array.fuel_unit_abbrev)[dbMezzo.getUm1()];

            cal.setTime(lista.getDataRif());

            // Shows the refuel date with abbreviated month, year and time, in the device's date
            // style.
            if (data != null)
                data.setText(DateUtils.formatDateTime(context, cal.getTimeInMillis(),
                        DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_TIME | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME));

            if (quantita != null)
                quantita.setText(String.format(Locale.getDefault(),
                        "%s %s", String.format(Locale.getDefault(), "%.2f", lista.getQuantita()), unita));

            // Tracks whether the category and notes area should end up visible; the final decision
            // is made after the notes are handled.
            boolean mostraNote = false;
            // Categories 1 to 4 are shown only when the vehicle uses categories and has a
            // non-empty name for that number, as for example "2: name" in the category's colour.
            // Any other value leaves the text from the previous bind, which is then hidden unless
            // notes force the area visible.
            if (dbMezzo.getUsaCategorie() > 0 && categoria != null) {
                if (lista.getCategoria() == 1 && dbMezzo.getCategoria1() != null && !dbMezzo.getCategoria1().equals("")) {
                    categoria.setText(String.format(Locale.getDefault(), "%d: %s",
                            1, dbMezzo.getCategoria1()));
                    categoria.setTextColor(dbMezzo.getColoreCat1());
                    mostraNote = true;
                }
                if (lista.getCategoria() == 2 && dbMezzo.getCategoria2() != null && !dbMezzo.getCategoria2().equals("")) {
                    categoria.setText(String.format(Locale.getDefault(), "%d: %s",
                            2, dbMezzo.getCategoria2()));
                    categoria.setTextColor(dbMezzo.getColoreCat2());
                    mostraNote = true;
                }
                if (lista.getCategoria() == 3 && dbMezzo.getCategoria3() != null && !dbMezzo.getCategoria3().equals("")) {
                    categoria.setText(String.format(Locale.getDefault(), "%d: %s",
                            3, dbMezzo.getCategoria3()));
                    categoria.setTextColor(dbMezzo.getColoreCat3());
                    mostraNote = true;
                }
                if (lista.getCategoria() == 4 && dbMezzo.getCategoria4() != null && !dbMezzo.getCategoria4().equals("")) {
                    categoria.setText(String.format(Locale.getDefault(), "%d: %s",
                            4, dbMezzo.getCategoria4()));
                    categoria.setTextColor(dbMezzo.getColoreCat4());
                    mostraNote = true;
                }
            }

            // Provisional visibility; it is settled again once the notes are known.
            if (mostraNote)
                categoria.setVisibility(View.VISIBLE);

            System.out.println("DbConsumo " + lista.getIconaMeteo());
            if (weather != null) {
                // Weather text is shown only when it is non-empty and the icon is present and not
                // "wic-na"; otherwise the view is hidden and cleared so recycled rows show nothing
                // stale.
                if (lista.getVisualizzaMeteoESteps() != null && !lista.getVisualizzaMeteoESteps().equals("") && lista.getIconaMeteo() != null && !lista.getIconaMeteo().equals("wic-na")) {
                    weather.setText(lista.getVisualizzaMeteoESteps());
                    weather.setVisibility(View.VISIBLE);
                } else {
                    weather.setVisibility(View.GONE);
                    weather.setText("");
                }
            }

            if (importo != null)
                importo.setText(currencyFormatter.format(lista.getImporto()));

            // Unit price is amount over quantity, for example 50.00 / 31.25 gives 1.600, followed
            // by currency and unit. Only refuel type exactly 2 uses the second fuel's unit label
            // here, and a zero quantity clears the text instead of dividing.
            if (euroLitro != null) {

                if (lista.getQuantita() > 0) {
                    String unitaMisura;
                    if (lista.getTipoRif() == 2)
                        unitaMisura = TabAdapter.getInstance().getStrLitri2(dbMezzo);
                    else
                        unitaMisura = TabAdapter.getInstance().getStrLitri1(dbMezzo);

                    euroLitro.setText(String.format(Locale.getDefault(), "%.3f %s/%s",
                            lista.getImporto() / lista.getQuantita(), TabAdapter.getInstance().getSimboloCurrency(),
                            unitaMisura));
                } else
                    euroLitro.setText("");
            }

            // When the vehicle's distance unit is 2, the odometer value is treated as minutes and
            // shown as a period; otherwise it is shown as an integer after the odometer label.
            if (odo != null) {
                if (dbMezzo.getUnitaDistanza() == 2)
                    odo.setText(TabAdapter.getPeriodoDaMinuti(lista.getOdo()));
                else
                    odo.setText(String.format(Locale.getDefault(), "%s %d", context.getString(R.string.odo), lista.getOdo()));
            }

            // Set when any of brand, address, photo, fuel card or a note shown in the address line
            // is present; if none is, the whole details block is hidden below.
            boolean mostraDettagli = false;

            if (marca != null) {
                if (lista.getMarca() != null && !lista.getMarca().equals("")) {
                    marca.setText(lista.getMarca());
                    mostraDettagli = true;
                } else
                    marca.setText("");
            }

            if (indirizzo != null) {
                if (lista.getIndirizzoStazione() != null && !lista.getIndirizzoStazione().equals("")) {
                    indirizzo.setText(lista.getIndirizzoStazione());
                    mostraDettagli = true;
                } else {
                    indirizzo.setText("");
                }
            }

            if (photo != null) {
                if (lista.isHaFoto()) {

                    photo.setVisibility(View.VISIBLE);
                    mostraDettagli = true;
                } else
                    photo.setVisibility(View.GONE);
            }

            if (fuelcard != null) {
                if (lista.getFuelcardId() != null && !lista.getFuelcardId().equals("")) {
                    fuelcard.setVisibility(View.VISIBLE);
                    mostraDettagli = true;
                } else
                    fuelcard.setVisibility(View.GONE);
            }

            // When the address line is empty, the note is shown there instead and the separate
            // note view is skipped, so mostraNote is not raised by the note in that case.
            boolean haImpostatoNote = false;

            if (indirizzo != null && indirizzo.getText().toString().equals("") && lista.getNote() != null && !lista.getNote().equals("")) {
                indirizzo.setText(lista.getNote());
                mostraDettagli = true;
                haImpostatoNote = true;
            }

            if (note != null && !haImpostatoNote) {
                if (lista.getNote() != null && !lista.getNote().equals("")) {
                    note.setText(lista.getNote());
                    note.setVisibility(View.VISIBLE);
                    mostraNote = true;
                } else {
                    note.setText("");
                    note.setVisibility(View.GONE);
                }
            }

            // Category and note views share one visibility, decided by whether either produced
            // content.
            if (mostraNote) {
                if (categoria != null) categoria.setVisibility(View.VISIBLE);
                if (note != null) note.setVisibility(View.VISIBLE);
            } else {
                if (categoria != null) categoria.setVisibility(View.GONE);
                if (note != null) note.setVisibility(View.GONE);
            }

            // Without any detail the brand view is hidden and address, fuel card and photo are
            // cleared or hidden; this only happens when the layout has a brand view.
            if (!mostraDettagli && marca != null) {
                marca.setVisibility(View.GONE);
                if (indirizzo != null)
                    indirizzo.setText("");
                if (fuelcard != null)
                    fuelcard.setVisibility(View.GONE);
                if (photo != null)
                    photo.setVisibility(View.GONE);
            } else if (marca != null) {
                marca.setVisibility(View.VISIBLE);
            }

            // A first refuel has no previous entry to measure against, so consumption shows a
            // fixed label, the day/second-fuel line is hidden and the distance is cleared; for a
            // second-fuel refuel that fuel's name appears in red.
            if (lista.isPrimoRifornimento()) {
                if (consumo != null)
                    consumo.setText(context.getResources().getString(R.string.ScrittaPrimoRif));
                if (consumo2 != null)
                    consumo2.setText("");
                if (kmCarb2 != null)
                    kmCarb2.setVisibility(View.GONE);

                if (lista.getTipoRif() > 1) {
                    if (consumo2 != null) {
                        consumo2.setText(context.getResources().getStringArray(R.array.fuel_types)[dbMezzo.getAlimentazione2()]);
                        consumo2.setTextColor(Color.RED);
                    }
                }

                if (km != null) km.setText("");
            } else {

                System.out.println("ezza " + lista.getDistanza() + " "+ lista.getDistanzaEffettiva() + " " + lista.getImporto());

                // distanza feeds the consumption calculation and the colour deviation, while
                // deltaKm is the value displayed and used to decide the colour of the distance
                // text.
                int distanza = lista.getDistanza(),
                        deltaKm = lista.getDistanzaEffettiva();
                double conta_litri = lista.getSerbatoio();

                if (km != null) {

                    // With distance unit 2, an effective distance of 0 falls back to showing the
                    // odometer value as a period; any other value shows the delta as a period.
                    if (dbMezzo.getUnitaDistanza() == 2) {

                        if (lista.getDistanzaEffettiva() == 0)
                            km.setText(TabAdapter.getPeriodoDaMinuti(lista.getOdo()));
                        else
                            km.setText(TabAdapter.getPeriodoDaMinuti(deltaKm));
                    } else {
                        km.setText(String.format(Locale.getDefault(), "%d %s", deltaKm, strChilometri));
                    }

                    // A negative delta is drawn in red, with a lighter shade for theme 1; a zero
                    // or positive delta uses white for theme 1 and black otherwise.
                    if (deltaKm < 0) {
                        if (MyApplication.getInstance().getNumeroTema() == 1)
                            km.setTextColor(Color.parseColor("#e84e40"));
                        else
                            km.setTextColor(Color.RED);
                    } else {
                        if (MyApplication.getInstance().getNumeroTema() == 1)
                            km.setTextColor(Color.WHITE);
                        else
                            km.setTextColor(Color.BLACK);
                    }
                }

                // A partial refuel shows no consumption figure, only a label chosen by usaRiserva,
                // plus the second fuel's name in red when the refuel type is above 1.
                if (lista.getParziale() == 1) {
                    if (usaRiserva) {
                        if (consumo != null)
                            consumo.setText(context.getResources().getString(R.string.not_reserve));
                    } else {
                        if (consumo != null)
                            consumo.setText(context.getResources().getString(R.string.parziale));
                    }
                    if (consumo2 != null)
                        consumo2.setText("");

                    if (lista.getTipoRif() > 1) {
                        if (consumo2 != null)
                            consumo2.setText(context.getResources().getStringArray(R.array.fuel_types)[dbMezzo.getAlimentazione2()]);
                        if (consumo2 != null)
                            consumo2.setTextColor(Color.RED);
                    }

                } else {
                    // A full refuel of the second fuel shows that fuel's name in red and no
                    // consumption; only refuel type 1 or lower reaches the calculation.
                    if (lista.getTipoRif() > 1) {
                        if (consumo2 != null)
                            consumo2.setText(context.getResources().getStringArray(R.array.fuel_types)[dbMezzo.getAlimentazione2()]);
                        if (consumo2 != null)
                            consumo2.setTextColor(Color.RED);
                        if (consumo != null)
                            consumo.setText("");
                    } else {

                        if (consumo2 != null) consumo2.setTextColor(Color.BLUE);

                        // A zero tank quantity shows "(...)" in both views, which also keeps the
                        // deviation below from dividing by zero.
                        if (conta_litri == 0) {
                            if (consumo != null) consumo.setText("(...)");
                            if (consumo2 != null) consumo2.setText("(...)");
                        } else {

                            TabAdapter mioTab = TabAdapter.getInstance();
                            PerCalcoloConsumo calcolo = mioTab.calcolaConsumo(dbMezzo, conta_litri, distanza,
                                    lista.getImporto(), lista.getTipoRif());

                            if (consumo2 != null) consumo2.setText(calcolo.getDescrizione());

                            if (consumo != null) consumo.setText(calcolo.getDescrizioneAlt());

                            // Percentage deviation from the average consumption, used to pick the colour
                            double scostamento = ((distanza / conta_litri) - lista.getConsumoMedio()) / lista.getConsumoMedio() * 100;

                            // Bands: above 14, above 7, below -14, below -7, else neutral.
                            // Example: distanza 600 over 40 gives 15, and an average of 12.5 gives
                            // (15 - 12.5) / 12.5 * 100 = 20, the top band. A zero average gives
                            // Infinity (top or bottom band) or NaN, and NaN fails every comparison
                            // and lands in the neutral colour.
                            if (consumo2 != null) {
                                if (MyApplication.getInstance().getNumeroTema() == 1) {
                                    if (scostamento > 14) {
                                        consumo2.setTextColor(ContextCompat.getColor(context, R.color.green_400));
                                    } else if (scostamento > 7) {
                                        consumo2.setTextColor(ContextCompat.getColor(context, R.color.teal_400));
                                    } else if (scostamento < -14) {
                                        consumo2.setTextColor(ContextCompat.getColor(context, R.color.red_400));
                                    } else if (scostamento < -7) {
                                        consumo2.setTextColor(ContextCompat.getColor(context, R.color.deep_purple_200));
                                    } else {
                                        consumo2.setTextColor(ContextCompat.getColor(context, R.color.light_blue_400));
                                    }
                                } else {
                                    if (scostamento > 14) {
                                        consumo2.setTextColor(ContextCompat.getColor(context, R.color.green_700));
                                    } else if (scostamento > 7) {
                                        consumo2.setTextColor(ContextCompat.getColor(context, R.color.light_green_700));
                                    } else if (scostamento < -14) {
                                        consumo2.setTextColor(ContextCompat.getColor(context, R.color.red_700));
                                    } else if (scostamento < -7) {
                                        consumo2.setTextColor(ContextCompat.getColor(context, R.color.amber_700));
                                    } else {
                                        consumo2.setTextColor(ContextCompat.getColor(context, R.color.grey_700));
                                    }
                                }
                            }
                        }
                    }
                }
                // Refuel type 1 with a positive second-fuel distance shows that distance with the
                // unit and the second fuel's abbreviation in brackets. Otherwise, if there is a
                // previous date and the vehicle has no second fuel, it shows the day gap instead.
                if (kmCarb2 != null) {
                    if (lista.getTipoRif() == 1 && lista.getDistanzaCarburante2() > 0) {
                        kmCarb2.setVisibility(View.VISIBLE);
                        kmCarb2.setText(String.format(Locale.getDefault(), "(%d %s %s)",
                                lista.getDistanzaCarburante2(), strChilometri,
                                context.getResources().getStringArray(R.array.fuel_types_abbrev)[dbMezzo.getAlimentazione2()]));
                    } else if (lista.getDataPrec() != null && dbMezzo.getAlimentazione2() <= 0) {
                        kmCarb2.setVisibility(View.VISIBLE);

                        // cal is reused for both dates; its earlier value is no longer needed
                        // because the date text was already set.
                        cal.setTime(lista.getDataRif());
                        long data1Millis = cal.getTimeInMillis();
                        cal.setTime(lista.getDataPrec());
                        long data2Millis = cal.getTimeInMillis();

                        long diff = data1Millis - data2Millis;

                        // toDays truncates toward zero, so a gap of 36 hours shows 1 day and one
                        // under 24 hours shows 0.
                        int days = (int) TimeUnit.MILLISECONDS.toDays(diff);

                        kmCarb2.setText(String.format(Locale.getDefault(), "%d %s", days,
                                context.getResources().getString(R.string.Days)));
                    } else {
                        kmCarb2.setVisibility(View.GONE);
                    }
                }
            }

            if (immagine != null) {
                // Cleared before anything else so a load still running for a previous entry cannot
                // reach this view if the new entry has no photo.
                fotoAttesa = null;
                if (lista.isHaFoto()) {
                    // The photo is expected at photos/<tab id>.jpg under the app's external files
                    // directory.
                    mettiLaFoto(context.getExternalFilesDir(null) + File.separator + "photos" +
                            File.separator + lista.getTabId() + ".jpg", immagine);
                } else
                    immagine.setVisibility(View.GONE);
            }

            if (mapView != null) {
                // A position of exactly 0, 0 is treated as no location and hides the map.
                if (lista.getLatitudine() == 0 && lista.getLongitudine() == 0) {
                    mapView.setVisibility(View.GONE);
                } else {
                    mapView.setVisibility(View.VISIBLE);
                    // onCreate is called on every bind that shows the map, before getMapAsync; the
                    // callback clears earlier markers so a recycled map shows only this entry's
                    // pin at zoom 15.
                    mapView.onCreate(null);
                    mapView.getMapAsync(googleMap -> {

                        LatLng utente = new LatLng(lista.getLatitudine(), lista.getLongitudine());

                        googleMap.getUiSettings().setMapToolbarEnabled(false);

                        googleMap.clear();

                        googleMap.addMarker(new MarkerOptions().position(utente).title("")
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin)));

                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(utente, 15));
                    });
                }
            }
        }
    }

    /**
     * Loads the file at path into laFoto asynchronously, or hides laFoto when the file does not
     * exist; the result is applied only if no newer request has replaced fotoAttesa in the
     * meantime.
     */
    private void mettiLaFoto(String path, final ImageView laFoto) {

        System.out.println("Foro: '" + path + "'");

        haPermessi = 1;

        TabAdapter.permessoWrite = true;

        // Only the part before the first tab is kept, for example "a.jpg\tx" becomes "a.jpg". A
        // path like "a.jpg\t" splits into one element because trailing empty strings are dropped,
        // so it is left unchanged, tab included.
        if (path.contains("\t")) {

            String[] miaLista = path.split("\t");

            if (miaLista.length > 1)
                path = miaLista[0];
        }

        File immagineFile = new File(path);
        // Recorded before the load starts so the callback can tell whether it is still the latest
        // request.
        fotoAttesa = immagineFile;
        if (immagineFile.exists()) {

            // Memory and disk caching are both skipped, so each bind reads the file afresh at its
            // original size and a file replaced at the same path shows its new content.
            Glide.with(context).asBitmap().load(immagineFile)
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true))
                    .into(new SimpleTarget<Bitmap>(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL) {
                        @Override
                        public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                            // Compared by identity: every call creates a new File, so even a
                            // repeat load of the same path makes earlier callbacks drop their
                            // bitmaps, and a null fotoAttesa drops them all.
                            if (immagineFile != fotoAttesa) return;
                            laFoto.setImageBitmap(bitmap);
                            laFoto.setVisibility(View.VISIBLE);
                        }
                    });
        } else {
            // A missing file hides the view, even though the entry is marked as having a photo.
            laFoto.setVisibility(View.GONE);
        }
    }
}
